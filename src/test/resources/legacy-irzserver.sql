-- MySQL dump of an iRZ Collector 2 database
--
-- Host: 127.0.0.1    Database: irzserver
DROP TABLE IF EXISTS users, commands_list, devices, gprs, commands, `set`, firm, sms, calls, devactions;
CREATE TABLE users (name VARCHAR(50) PRIMARY KEY, password VARCHAR(64), access INT, enc_com TINYINT(1), mod_modem_set TINYINT(1), update_set TINYINT(1), add_delete_modem TINYINT(1), mod_modem_des TINYINT(1), firm_upgrade TINYINT(1));
INSERT INTO users VALUES ('admin', 'old', 0, 1, 1, 1, 1, 1, 1), ('oper', 'old', 1, 1, 0, 1, 0, 0, 0);
CREATE TABLE commands_list (id INT PRIMARY KEY, command BLOB, `group` INT);
INSERT INTO commands_list VALUES (22, 'AT+CSQ', 1);
CREATE TABLE devices (imei BIGINT PRIMARY KEY, description VARCHAR(255), state INT, type TINYINT(1), ip VARCHAR(64), port INT, password VARCHAR(32), delivery TINYINT(1), devtype VARCHAR(32), interf VARCHAR(32), mode TINYINT(1), serveraddress VARCHAR(64), encapsulation VARCHAR(16), hardware VARCHAR(32), callback TINYINT(1), con_time VARCHAR(20), phone1 VARCHAR(32), phone2 VARCHAR(32), timetable VARCHAR(64), otap VARCHAR(64), firmware INT, revision INT);
INSERT INTO devices VALUES (860000000000111, 'legacy', 0, 1, '10.0.0.1', 36001, '1234', 0, 'ATM2', '', 0, '', '', '', 0, '1500000000000', '+79000000001', '', '', '', 1, 2), (860000000000112, 'on com', 0, 0, '5', 0, '1234', 0, 'ATM2', '', 0, '', '', '', 0, '', '', '', '', '', 1, 2);
CREATE TABLE gprs (id INT AUTO_INCREMENT PRIMARY KEY, imei BIGINT, conndate BIGINT, `signal` INT, balance FLOAT, sim TINYINT(1), disdate BIGINT, traffic INT, firmware INT, revision INT);
INSERT INTO gprs VALUES (1, 860000000000111, 1500000000000, 20, 10.5, 1, 1500000600000, 100, 1, 2);
CREATE TABLE commands (id INT AUTO_INCREMENT PRIMARY KEY, imei BIGINT, queued BIGINT, com_date BIGINT, attempts INT, answer BLOB, ans_date BIGINT, error TINYINT(1), interrupt TINYINT(1), command_id INT, encapsulation VARCHAR(16), command BLOB);
INSERT INTO commands VALUES (1, 860000000000111, 1500000000000, 1500000001000, 1, 'OK', 1500000002000, 0, 0, 22, '', 'AT+CSQ');
CREATE TABLE `set` (id INT AUTO_INCREMENT PRIMARY KEY, imei BIGINT, date BIGINT, description VARCHAR(255), result INT);
INSERT INTO `set` VALUES (1, 860000000000111, 1500000003000, 'settings', 0);
CREATE TABLE firm LIKE `set`;
CREATE TABLE sms LIKE `set`;
CREATE TABLE calls LIKE `set`;
CREATE TABLE devactions (id INT AUTO_INCREMENT PRIMARY KEY, imei BIGINT, date BIGINT, action INT, ip VARCHAR(64), port INT, phone1 VARCHAR(32), phone2 VARCHAR(32), timetable VARCHAR(64), otap VARCHAR(64));
INSERT INTO devactions VALUES (1, 860000000000111, 1400000000000, 0, '10.0.0.1', 36001, '+79000000001', '', '', '');

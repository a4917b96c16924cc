/*
 * Sends plain-text mail using settings read from config\mail.properties in the server application
 * directory. Missing transport settings get defaults before the session is built. An authenticator
 * is attached only when the protocol's auth property is true.
 */
package utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailUtil {

    /**
     * Resolved once, when the class is initialised, from ParseFiles.getServerAppDir().
     */
    private static final String mailConfigPath = ParseFiles.getServerAppDir() + "config\\mail.properties";
    private static final String defaultProtocol = "smtp";
    private static final String defaultAuth = "true";
    private static final String defaultHost = "smtp.gmail.com";
    private static final int clear = 0;
    private static final int maxClear = 3;

    /**
     * Sends a plain text mail using the settings from mail.properties.
     * Protocol specific settings are read as mail.%protocol%.* (auth, host, user, from, pass).
     */
    public static void sendMail(String subject, String text, List<String> to) throws IOException, MessagingException {


        Properties mailProperties = new Properties();

        // The file is read on every send, so edits apply to the next mail; a missing file raises
        // IOException.
        try (FileInputStream configStream = new FileInputStream(new File(mailConfigPath))) {
            mailProperties.load(configStream);
        }

        // Keys are named after the protocol. With the default "smtp", a file holding only
        // mail.smtp.user=x gets host smtp.gmail.com, auth true, STARTTLS and SSL on, and sender x.
        setDefaultProperty(mailProperties, "mail.transport.protocol", defaultProtocol);
        String protocol = mailProperties.getProperty("mail.transport.protocol");
        setDefaultProperty(mailProperties, "mail." + protocol + ".auth", defaultAuth);
        setDefaultProperty(mailProperties, "mail." + protocol + ".host", defaultHost);
        setDefaultProperty(mailProperties, "mail." + protocol + ".starttls.enable","true");
        setDefaultProperty(mailProperties, "mail." + protocol + ".ssl.enable","true");

        boolean auth = Boolean.parseBoolean(mailProperties.getProperty("mail." + protocol + ".auth"));
        String user = mailProperties.getProperty("mail." + protocol + ".user");
        String from = mailProperties.getProperty("mail." + protocol + ".from", user);
        String pass = mailProperties.getProperty("mail." + protocol + ".pass");

        Session mailSession = auth
                ? Session.getInstance(mailProperties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, pass);
            }
        })
                : Session.getInstance(mailProperties);

        MimeMessage message = new MimeMessage(mailSession);

        message.setFrom(new InternetAddress(from));

        // Recipients are joined with commas and parsed as one address list, so one malformed
        // address fails the whole send before anything is sent.
        message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(
                String.join(", ", to)
        ));

        message.setSubject(subject);
        message.setHeader("Content-Type","text/plain; charset=UTF-8" );
        message.setText(text, "UTF8");

        Transport tr = mailSession.getTransport();

        // Transport.send connects, sends and closes using the message's session settings, and any
        // failure surfaces as MessagingException.
        Transport.send(message);

        tr.close();
    }

    private static void setDefaultProperty(Properties properties, String key, String defaultValue) {
        // Keeps an existing value and writes the default only when the key is absent.
        properties.setProperty(key, properties.getProperty(key, defaultValue));
    }
}

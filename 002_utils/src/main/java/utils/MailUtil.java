/*
 * Sends HTML mail with JavaMail, rereading mail.properties from the server's config folder on
 * every send. Missing settings are filled in first: protocol smtp, with auth, starttls and ssl all
 * "true". User, pass and from are read under keys built from the protocol. sendMails sends a deque
 * of subject and body pairs to one recipient list and removes each pair only after it has been
 * sent.
 */
package utils;

import channelserver.NIOServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailUtil {
    private static final String mailConfigPath = NIOServer.getServerAppDir() +
            "config" + File.separatorChar + "mail.properties";
    private static final String defaultProtocol = "smtp";
    private static final String defaultAuth = "true";
    private static int clear = 0, maxClear = 3;

    public static void sendMail(String subject, String text, List<String> to) throws IOException, MessagingException {
        Properties mailProperties = new Properties();
        mailProperties.load(new FileInputStream(new File(mailConfigPath)));
        setDefaultProperty(mailProperties, "mail.transport.protocol", defaultProtocol);
        String protocol = mailProperties.getProperty("mail.transport.protocol");
        // Keys follow the protocol; with the default "smtp" they are mail.smtp.auth,
        // mail.smtp.starttls.enable and mail.smtp.ssl.enable.
        setDefaultProperty(mailProperties, "mail." + protocol + ".auth", defaultAuth);
        setDefaultProperty(mailProperties, "mail." + protocol + ".starttls.enable", defaultAuth);
        setDefaultProperty(mailProperties, "mail." + protocol + ".ssl.enable", defaultAuth);
        boolean auth = Boolean.parseBoolean(mailProperties.getProperty("mail." + protocol + ".auth"));
        String user = mailProperties.getProperty("mail." + protocol + ".user");
        // The sender address falls back to the login user when mail.<protocol>.from is absent.
        String from = mailProperties.getProperty("mail." + protocol + ".from", user);
        String pass = mailProperties.getProperty("mail." + protocol + ".pass");

        // With auth false the session has no authenticator, and user and pass go unused.
        Session mailSession = auth ? Session.getInstance(mailProperties,
                new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, pass);
                    }
                }) : Session.getInstance(mailProperties);
        MimeMessage message = new MimeMessage(mailSession);
        message.setFrom(new InternetAddress(from));
        // Recipients are joined with ", " and parsed as one address list, so one malformed address
        // makes the parse throw before anything is sent.
        message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(String.join(", ", to)));
        message.setSubject(subject);
        message.setHeader("Content-Type", "text/html; charset=UTF-8");
        message.setContent(text, "text/html; charset=UTF-8");
        Transport tr = mailSession.getTransport();
        Transport.send(message);
        tr.close();
    }

    /**
     * An existing value wins; only an absent key gets the default, which is written back so later
     * lookups see it.
     */
    private static void setDefaultProperty(Properties properties, String key, String defaultValue){
        properties.setProperty(key, properties.getProperty(key, defaultValue));
    }

    public static void sendMails(ConcurrentLinkedDeque<Pair<String, String>> emails, List<String> warnEmails) throws MessagingException{
        Iterator<Pair<String, String>> email = emails.iterator();
        while (email.hasNext()) {
            Pair<String, String> em = email.next();
            try {
                sendMail(em.getKey(), em.getValue(), warnEmails);
                Logger.log("EMAIL SENT");
                // A failed message stays in the deque for the next call; this deque's iterator
                // allows removal while other threads add.
                email.remove();
            } catch (MessagingException | IOException e) {
                Logger.log(e);
            }
        }
    }
}

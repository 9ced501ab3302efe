/*
 * Sends one plain-text email over SMTP built from command-line arguments and appends a record of
 * each run to a log file. main opens the log, writes a timestamp banner, checks the argument count
 * and logs every parameter with the password masked. It then puts the SMTP host, port,
 * authentication, an optional SSL socket factory and an optional SOCKS proxy into the system
 * properties. A session made from those properties and the user's credentials builds and sends the
 * message, and the result is logged before the log is closed.
 */
package javamail;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailSender {
    boolean packFrame = false;

    /**
     * Runs jbInit and prints any exception it throws, so that exception does not escape the
     * constructor.
     */
    public MailSender() {
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    //Main method
    // main args
    // 0 Proxy[x|proxy address]
    // 1 ProxyPort[x|proxy port]
    // 2 mailserver
    // 3 mailport
    // 4 user
    // 5 pwd
    // 6 fromemail
    // 7 toemail
    // 8 UseSSL=[UseSSL=true|UseSSL=false]
    // 9 subject
    // 10 message

    public static void main(String[] args) throws javax.mail.internet.AddressException, MessagingException {
        // The count is checked only against a minimum, so arguments past the eleventh are ignored.
        final int NumArgs = args.length;
        boolean bUseSSL = false;

        try {
            String Proxy;
            String ProxyPort;
            String mailserver;
            String mailport;
            // user and pwd are final because the anonymous Authenticator below captures them.
            final String user;
            final String pwd;
            String fromemail;
            String toemail;
            String UseSSL;
            String subject;
            String message;

            BufferedWriter ps=null;
            // The second argument true opens the log in append mode, at a path relative to the
            // working directory, so each run adds to earlier entries.
            ps = new BufferedWriter(new FileWriter("../mail_send.log",true));

            java.util.Date now =  java.util.Calendar.getInstance().getTime();
           	// The pattern gives the weekday name, year.month.day, the literal word at, a 12-hour
           	// clock with an AM/PM marker, and the time zone.
           	SimpleDateFormat formatter = new SimpleDateFormat("E yyyy.MM.dd 'at' hh:mm:ss a zzz");
           	String DateTime = formatter.format(now);

            ps.newLine();
            ps.write("******************************************************************");
            ps.newLine();
            ps.write(DateTime);
            ps.newLine();
            ps.write("******************************************************************");
             // With fewer than eleven arguments, the usage text goes to standard output and a
             // failure line to the log, and main returns before anything is sent.
             if(NumArgs < 11) {
                String usage =
                    "Usage: \n" +
                    "Proxy[x|proxy address] = args[0] \n" +
                    "ProxyPort[x|proxy port] = args[1] \n" +
                    "mailserver = args[2] \n" +
                    "mailport = args[3] \n" +
                    "user = args[4] \n" +
                    "pwd = args[5] \n" +
                    "fromemail = args[6] \n" +
                    "toemail = args[7] \n" +
                    "UseSSL=[UseSSL=true|UseSSL=false] = args[8] \n" +
                    "subject = args[9] \n" +
                    "message = args[10] \n";

                System.out.print("Invalid number of arguements  " + usage);
                ps.newLine();
                ps.write("Invalid or missing parameter! Cannot execute Mail Send.");
                ps.flush();
                ps.close(); 
                return;
            }
             
            Proxy = args[0];   // x for no proxy !
            ProxyPort = args[1];
            mailserver = args[2];
            mailport = args[3];
            user = args[4];
            pwd = args[5];
            fromemail = args[6];
            toemail = args[7];
            UseSSL = args[8];
            subject = args[9];
            message = args[10];

            // Only the whole text UseSSL=true, in any case, turns SSL on; a bare true leaves it
            // off.
            if(UseSSL.equalsIgnoreCase("UseSSL=true")) {
                bUseSSL = true;
            }

            ps.newLine();
            ps.write("Beginning email notification using parameters:");
            ps.newLine();
            ps.write("Proxy Sever: " + Proxy);
            ps.newLine();
            ps.write("Proxy Port: " + ProxyPort);
            ps.newLine();
            ps.write("E-Mail Server: " + mailserver);
            ps.newLine();
            ps.write("E-mail Server Port: " + mailport);
            ps.newLine();
            ps.write("User Account Name: " + user);
            ps.newLine();
            ps.flush();
            // the password is logged masked, one '*' per character
            int len = pwd.length();
            String maskedPwd = "";
            // Adds one star per pass until the lengths match, so a 6-character password logs as
            // ******. An empty password logs nothing after the label.
            while (maskedPwd.length() < len) {
                maskedPwd += "*";
            }
            ps.write("Password: " + maskedPwd);
            ps.newLine();
            ps.write("From E-mail Address: " + fromemail);
            ps.newLine();
            ps.write("To E-mail Address: " + toemail);
            ps.newLine();
            ps.write("Use SSL?: " + UseSSL);
            ps.newLine();
            ps.write("Subject: " + subject);
            ps.newLine();
            ps.write("Message Text: " + message);
            ps.newLine();
            ps.flush();

            // These are the JVM-wide system properties, so the settings below also reach other
            // code in the process, including the SOCKS properties that ordinary sockets read.
            Properties props = System.getProperties();

            try {
                if (bUseSSL) {
                    java.security.Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
                    String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
                    props.setProperty("mail.smtp.socketFactory.class", SSL_FACTORY);
                    props.setProperty("mail.smtp.socketFactory.fallback", "false");
                    // Setting the factory port to the mail port makes JavaMail start SSL as soon
                    // as it connects, and fallback false stops it from retrying over a plain
                    // socket.
                    props.setProperty("mail.smtp.socketFactory.port", mailport);
                }

                // If either argument is x, no proxy is set; both must be real values for the SOCKS
                // host and port to be set.
                if (Proxy.equals("x") || ProxyPort.equals("x")) {
                }
                else {
                    props.setProperty("proxySet", "true");
                    props.setProperty("socksProxyHost", Proxy);
                    props.setProperty("socksProxyPort", ProxyPort);
                }

                props.setProperty("mail.smtp.host", mailserver);
                props.setProperty("mail.smtp.port", mailport);
                props.put("mail.smtp.auth", "true");
                props.put("mail.debug", "true");
                props.put("mail.store.protocol", "pop3");
                props.put("mail.transport.protocol", "smtp");

                // getDefaultInstance returns a session shared by the whole process; the properties
                // and authenticator given here take effect when that default is first created.
                Session session = Session.getDefaultInstance(
                        props,
                        new javax.mail.Authenticator() {
                            protected PasswordAuthentication
                            getPasswordAuthentication() {
                                return new
                                        PasswordAuthentication(user,
                                        pwd);
                            }
                        }
                );

                Message msg = new MimeMessage(session);
                msg.setFrom(new InternetAddress(fromemail)); /*from - always reqd*/
                // Non-strict parsing accepts a comma-separated list, so toemail can name several
                // recipients.
                msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toemail, false));
                msg.setSubject(subject);
                msg.setText(message);
                msg.setSentDate(new Date());

                Transport.send(msg);
            }
            catch (MessagingException mex) {
                mex.printStackTrace();
                // The error text goes to the log on a new line, then the log is closed and main
                // returns without writing the success line.
                ps.write("\nMessage could not be sent! Errors: " + mex.getMessage());
                ps.flush();
                ps.close();
                return;
            }

            ps.write("Message sent successfully.");
            ps.flush();
            ps.close();
        }
        catch (Exception e) {
            // Failures outside the send, such as an IOException while opening or writing the log,
            // are printed only to standard error.
            e.printStackTrace();
            return;
        }
    }

    //Component initialization
    private void jbInit() throws Exception {
    }

}

/*
 * Checks the MailSender command-line program end to end against GreenMail SMTP and SMTPS servers
 * that each test starts fresh and stops afterwards. Every test builds eleven positional arguments
 * and runs MailSender in a child JVM. It then checks the program's printed output, its
 * mail_send.log, and what GreenMail stored in each recipient's inbox. The cases cover plain SMTP,
 * SMTPS, routing through an external SOCKS proxy process, the usage error, a refused login, and
 * switch values that must not count as on.
 */
package javamail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class MailSenderTest {
    private GreenMail greenMail;

    @BeforeEach
    void startMailServer() {
        // Both servers listen on loopback with ports chosen at start, so tests must read the ports
        // back through getSmtp() and getSmtps() after start().
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort()});
        greenMail.start();
        // Registers the login alice/secret for the sender address; tests pass "secret" to succeed
        // or "wrong" to be refused.
        greenMail.setUser("sender@example.com", "alice", "secret");
    }

    @AfterEach
    void stopMailServer() {
        greenMail.stop();
    }

    @Test
    void plainSendReachesEveryRecipientAndLogsMaskedPassword() throws Exception {
        send("plain", List.of(), arguments("x", "x", greenMail.getSmtp().getPort(), "secret", "UseSSL=false"));

        assertDelivered();
        List<String> log = log("plain");
        // The log must show six asterisks, never the real password "secret".
        assertTrue(log.contains("Password: ******"));
        assertEquals("Message sent successfully.", log.get(log.size() - 1));
    }

    @Test
    void sslSendReachesTheSslPort() throws Exception {
        // javax.net.ssl.trustStore takes a file path, so GreenMail's bundled keystore resource is
        // copied to disk for the child JVM to trust the SMTPS certificate.
        Path trustStore = Files.createDirectories(Paths.get("target", "ssl")).resolve("greenmail.p12");
        try (InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
            Files.copy(in, trustStore, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        send("ssl", List.of("-Djavax.net.ssl.trustStore=" + trustStore.toAbsolutePath(),
                        "-Djavax.net.ssl.trustStorePassword=changeit"),
                arguments("x", "x", greenMail.getSmtps().getPort(), "secret", "UseSSL=true"));

        assertDelivered();
    }

    @Test
    void sendGoesThroughSocksProxy() throws Exception {
        int proxyPort;
        // Binding port 0 and closing the socket yields a free port number for the proxy to bind
        // next.
        try (ServerSocket free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        Path proxyOutput = Files.createDirectories(Paths.get("target", "socks")).resolve("microsocks.out");
        Process proxy = new ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", String.valueOf(proxyPort))
                .redirectErrorStream(true).redirectOutput(proxyOutput.toFile()).start();
        try {
            // The proxy starts asynchronously, so the send waits until its port accepts
            // connections.
            waitForPort(proxyPort);
            // Clearing socksNonProxyHosts keeps the loopback mail host from bypassing the SOCKS
            // proxy.
            send("socks", List.of("-DsocksNonProxyHosts="), arguments("127.0.0.1", String.valueOf(proxyPort),
                    greenMail.getSmtp().getPort(), "secret", "UseSSL=false"));
        } finally {
            proxy.destroy();
            // Waiting lets the proxy finish writing its output file before it is read.
            proxy.waitFor(10, TimeUnit.SECONDS);
        }

        assertDelivered();
        // The proxy's own output must record the connection to the SMTP port, which shows the mail
        // went through it.
        assertTrue(Files.readString(proxyOutput).contains("connected to 127.0.0.1:" + greenMail.getSmtp().getPort()));
    }

    @Test
    void fewerThanElevenArgumentsPrintsUsageAndLogsIt() throws Exception {
        // Three arguments instead of eleven must trigger the usage text.
        String output = send("usage", List.of(), "x", "x", "127.0.0.1");

        assertTrue(output.contains("Usage:"));
        List<String> log = log("usage");
        assertEquals("Invalid or missing parameter! Cannot execute Mail Send.", log.get(log.size() - 1));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void refusedLoginIsLoggedAsFailedSend() throws Exception {
        send("refused", List.of(), arguments("x", "x", greenMail.getSmtp().getPort(), "wrong", "UseSSL=false"));

        assertTrue(String.join("\n", log("refused")).contains("Message could not be sent! Errors:"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void onlyExactSwitchValuesTurnProxyAndSslOn() throws Exception {
        // A proxy port of "x" must leave the proxy off, and a bare "true" must leave SSL off, so the
        // plain port takes the message directly.
        send("switches", List.of("-DsocksNonProxyHosts="),
                arguments("127.0.0.1", "x", greenMail.getSmtp().getPort(), "secret", "true"));

        assertDelivered();
    }

    private String[] arguments(String proxy, String proxyPort, int mailPort, String password, String useSsl) {
        // The argument order is proxy host, proxy port, mail host, mail port, user, password,
        // sender, comma-separated recipients, SSL switch, subject and body.
        return new String[] {proxy, proxyPort, "127.0.0.1", String.valueOf(mailPort), "alice", password,
                "sender@example.com", "bob@example.com,carol@example.com", useSsl, "Report", "All done"};
    }

    // Each send runs in a JVM of its own, since MailSender sets JVM-wide properties and keeps the
    // first mail session; its working directory is target/<name>/work, so the log is
    // target/<name>/mail_send.log.
    private String send(String name, List<String> jvmOptions, String... args) throws Exception {
        Path work = Files.createDirectories(Paths.get("target", name, "work"));
        // The log sits beside the work directory; deleting it first means assertions see only this
        // run's lines.
        Files.deleteIfExists(work.resolveSibling("mail_send.log"));
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "javamail.MailSender"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).start();
        // Reading all output before waiting keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        // waitFor returns false on timeout, which fails the test instead of hanging.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return output;
    }

    private List<String> log(String name) throws Exception {
        return Files.readAllLines(Paths.get("target", name, "mail_send.log"));
    }

    private void assertDelivered() throws Exception {
        for (String recipient : List.of("bob@example.com", "carol@example.com")) {
            List<StoredMessage> inbox = greenMail.getManagers().getImapHostManager()
                    .getInbox(greenMail.getUserManager().getUserByEmail(recipient)).getMessages();
            // Each of the two comma-separated recipients must hold exactly one message.
            assertEquals(1, inbox.size(), recipient);
            MimeMessage received = inbox.get(0).getMimeMessage();
            assertEquals("Report", received.getSubject());
            assertEquals("All done", GreenMailUtil.getBody(received));
        }
    }

    private static void waitForPort(int port) throws Exception {
        // Up to 51 attempts 100 ms apart, about five seconds, before the last connect error is
        // rethrown.
        for (int tries = 0; ; tries++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException notYet) {
                if (tries == 50) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }
}

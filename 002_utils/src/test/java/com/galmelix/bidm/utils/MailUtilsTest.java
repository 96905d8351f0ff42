/*
 * Runs MailUtils against a local GreenMail SMTPS server whose keytool-made certificate names only
 * localhost, then reads each delivery back with javax.mail. The tests check recipients, subject,
 * attachment, template rendering with an inline image, refusal of a wrong host name or login, and
 * the no-recipient error.
 */
package com.galmelix.bidm.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.galmelix.bidm.exception.BoeException;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailUtilsTest {

	/**
	 * Serves as the sender, the GreenMail login and the account that every MailUtils here logs in
	 * with.
	 */
	private static final String SENDER = "sender@localhost";

	/**
	 * Shared by all tests; purge() empties it before each one, so received indexes start at 0.
	 */
	private static GreenMail greenMail;

	@TempDir
	static Path keys;

	@TempDir
	Path dir;

	@BeforeAll
	static void startServer() throws Exception {
		// GreenMail serves a self-signed certificate for localhost, trusted in this test only.
		String keystore = keys.resolve("localhost.p12").toString();
		// Runs the JDK's own keytool to create an RSA key and a certificate for localhost in the
		// keystore file, and waits for it to finish.
		new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keyalg", "RSA", "-alias", "greenmail", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-validity", "2", "-keystore", keystore, "-storepass", "changeit").inheritIO().start().waitFor();
		System.setProperty("greenmail.tls.keystore.file", keystore);
		System.setProperty("greenmail.tls.keystore.password", "changeit");
		// The default SSL socket factory then comes from GreenMail's DummySSLSocketFactory; the
		// JDK reads this property when the default is first built, so it must be set before any
		// SSL use in this JVM.
		Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
		// The tests rely on MailUtils reading this property when constructed: the host test
		// changes it around one constructor call.
		System.setProperty("mail.smtp.host", "localhost");
		greenMail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		greenMail.setUser(SENDER, SENDER, "secret");
		greenMail.start();
	}

	@AfterAll
	static void stopServer() {
		greenMail.stop();
	}

	@BeforeEach
	void purge() throws Exception {
		greenMail.purgeEmailFromAllMailboxes();
	}

	// GreenMail's own parts are of the jakarta.mail names: each message is read again with MailUtils' javax.mail
	private MimeMessage received(int index) throws Exception {
		String raw = GreenMailUtil.getWholeMessage(greenMail.getReceivedMessages()[index]);
		return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Returns addresses in header order; getRecipients gives null when the type is absent, which
	 * fails here, so call this only for types the message has.
	 */
	private String[] addresses(MimeMessage message, RecipientType type) throws Exception {
		return Arrays.stream(message.getRecipients(type)).map(Address::toString).toArray(String[]::new);
	}

	@Test
	void sendsToEveryRecipientWithAttachment() throws Exception {
		Path attachment = Files.write(dir.resolve("report.txt"), "numbers".getBytes(StandardCharsets.UTF_8));
		MailUtils mail = new MailUtils(SENDER, "secret");
		mail.addTo("ann@localhost");
		mail.addTo("bob@localhost");
		mail.addCc("cid@localhost");
		// An invalid address is expected to be skipped rather than fail the send: only two To
		// addresses arrive.
		mail.addTo("not an address");
		mail.setSubject("Monthly report");
		mail.setContent("<p>See the report</p>");
		mail.addAttachment(attachment.toString());
		mail.send();

		// GreenMail keeps one copy per recipient, so three valid recipients give three messages.
		assertThat(greenMail.getReceivedMessages()).hasSize(3);
		MimeMessage message = received(0);
		assertThat(addresses(message, RecipientType.TO)).containsExactly("ann@localhost", "bob@localhost");
		assertThat(addresses(message, RecipientType.CC)).containsExactly("cid@localhost");
		assertThat(message.getSubject()).isEqualTo("Monthly report");
		MimeMultipart parts = (MimeMultipart) message.getContent();
		assertThat(parts.getCount()).isEqualTo(2);
		assertThat(parts.getBodyPart(0).getFileName()).isEqualTo("report.txt");
		assertThat(parts.getBodyPart(0).getContent()).isEqualTo("numbers");
		assertThat(parts.getBodyPart(1).getContentType()).startsWith("text/html");
		assertThat(parts.getBodyPart(1).getContent()).isEqualTo("<p>See the report</p>");
	}

	@Test
	void templateTakesPriorityWithParamsArgsAndImages() throws Exception {
		Path tmpl = Files.write(dir.resolve("notice.html"),
				"  <style>p {margin: 0}</style>\n<p>Dear [[name]],</p>\n <p>here's order {0} <img src=\"cid:logo\"/></p>".getBytes(StandardCharsets.UTF_8));
		Path image = Files.write(dir.resolve("logo.png"), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		MailUtils mail = new MailUtils(SENDER, "secret");
		mail.addTo("ann@localhost");
		// The template wins over this content: the body checked below is the rendered template.
		mail.setContent("ignored");
		mail.setTmpl(tmpl.toString(), new Object[] { "A-7" });
		// The single quotes in the template and in this value both come through, so the filling
		// must not treat ' as a quote mark.
		mail.addTmplParam("name", "Ann O'Neil");
		mail.addImage(image.toString());
		mail.send();

		MimeMultipart parts = (MimeMultipart) received(0).getContent();
		assertThat(parts.getCount()).isEqualTo(2);
		BodyPart imagePart = parts.getBodyPart(0);
		// The Content-ID is the image's file name without its extension, which cid:logo in the
		// template refers to.
		assertThat(imagePart.getHeader("Content-ID")).containsExactly("logo");
		assertThat(parts.getBodyPart(1).getContentType()).startsWith("text/html");
		// lines come trimmed, and the mail carries them with CRLF
		assertThat((String) parts.getBodyPart(1).getContent())
				.isEqualToNormalizingNewlines("<style>p {margin: 0}</style>\n<p>Dear Ann O'Neil,</p>\n<p>here's order A-7 <img src=\"cid:logo\"/></p>");
	}

	@Test
	void refusesServerNotNamedByItsCertificateAndWrongLogin() throws Exception {
		// the certificate names localhost, not 127.0.0.1
		System.setProperty("mail.smtp.host", "127.0.0.1");
		MailUtils unnamed = new MailUtils(SENDER, "secret");
		System.setProperty("mail.smtp.host", "localhost");
		MailUtils wrong = new MailUtils(SENDER, "wrong");
		MailUtils right = new MailUtils(SENDER, "secret");
		for (MailUtils mail : Arrays.asList(unnamed, wrong, right))
			mail.addTo("ann@localhost");
		// Both failures come out as BoeException, not as raw mail errors.
		assertThatThrownBy(unnamed::send).isInstanceOf(BoeException.class);
		assertThatThrownBy(wrong::send).isInstanceOf(BoeException.class);
		// each mail logs in with its own account
		right.send();
		assertThat(greenMail.getReceivedMessages()).hasSize(1);
	}

	@Test
	void noRecipientThrows() {
		MailUtils mail = new MailUtils(SENDER, "secret");
		// With its only address invalid no recipient remains, so send throws and nothing is
		// delivered.
		mail.addTo("nobody");
		assertThatThrownBy(mail::send).isInstanceOf(BoeException.class).hasMessage(ErrorMsg.RECIPIENT_NULL);
		assertThat(greenMail.getReceivedMessages()).isEmpty();
	}
}

/*
 * Builds and sends one HTML email over SMTP with implicit TLS on port 465, with login from the
 * user and password given to the constructor. Callers fill in sender, recipients, subject,
 * attachments and either a plain body or a template, then call send(). When a template is set,
 * send() reads the file, replaces "[[key]]" markers from the params map, then fills "{n}" slots
 * from args with MessageFormat. It also embeds the listed images as parts whose Content-ID is the
 * file name without its extension.
 */
package com.galmelix.bidm.utils;

import com.galmelix.bidm.exception.BoeException;
import com.galmelix.bidm.toolkits.PartternKits;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.Security;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class MailUtils {

	// 模版类
	private class Tmpl {

		private String path;
		private Object[] args;
		/**
		 * Keys are looked up as "[[key]]" markers and replaced before args are formatted into the
		 * "{n}" slots.
		 */
		private HashMap<String, String> params = new HashMap<>();

		public Tmpl(String path, Object[] args) {
			this.path = path;
			this.args = args;
		}

		public String getPath() {
			return this.path;
		}

		public Object[] getArgs() {
			return this.args;
		}

		public HashMap<String, String> getParams() {
			return this.params;
		}

		public void setParams(HashMap<String, String> params) {
			this.params = params;
		}

		public void addParam(String key, String value) {
			this.params.put(key, value);
		}
	}

	// 模版内容读取类
	private class TmplReader {

		/**
		 * Returns null only when the file is missing; otherwise every line is trimmed and the
		 * lines are joined with the platform line separator.
		 */
		public String commonReader(String path) {

			File file = new File(path);
			if (!file.exists())
				return null;

			// 将文件全部内容读出
			StringBuilder sb = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Leading indentation is dropped, and blank lines stay as empty lines.
					line = line.trim();
					if (sb.length() > 0)
						sb.append(System.lineSeparator()).append(line);
					else
						sb.append(line);
				}
			} catch (IOException e) {
				// A read error is only printed, so the text read so far is returned rather than
				// null.
				e.printStackTrace();
			}
			return sb.toString();
		}

		// 参数代入，规则 - 使用[[]]进行标识
		public String commonReader(String path, HashMap<String, String> params) {

			String result = commonReader(path);
			// A null result from a missing file passes through unchanged, and send() turns it into
			// TMPL_NULL.
			if (result != null && params != null && !params.isEmpty()) {
				for (String key : params.keySet()) {
					// For key "name" the marker is "[[name]]", and every occurrence is replaced
					// with the mapped value.
					String placeholder = String.format("[[%s]]", key);
					result = result.replace(placeholder, params.get(key));
				}
			}
			return result;
		}

		/**
		 * Parses the file as XML and returns the root's first direct "html" child serialized as
		 * XML, or null if there is no such child or parsing fails.
		 */
		private String reader(String path) {

			SAXReader reader = new SAXReader();
			// 禁止解析外部实体
			try {
				// If a feature cannot be set, the error is only printed and parsing goes ahead.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			String str = null;
			try {
				Document doc = reader.read(new File(path));
				Element root = doc.getRootElement();
				Element eleHtml = root.element("html");
				if (eleHtml != null)
					str = eleHtml.asXML();
			} catch (DocumentException e) {
				e.printStackTrace();
			}
			return str;
		}

		public String read(String path) {

			return reader(path);
		}
	}

	// SMTP地址，由系统属性 mail.smtp.host 配置
	private final String smtp = System.getProperty("mail.smtp.host", "mail.company.example");

	// 邮箱、口令
	private String user;
	private String password;

	// 发件箱
	private String from = "";

	// 收件箱
	// to: 发送对象
	// cc: 抄送
	// bcc: 暗抄送
	private List<String> toes = new ArrayList<String>();
	private List<String> cces = new ArrayList<String>();
	private List<String> bccs = new ArrayList<String>();

	// 邮件主题、内容
	private String subject = "";
	private String content = "";

	// 附件列表
	private List<String> attachments = new ArrayList<String>();

	// 模版内容(与邮件内容互斥，优先级更高)
	private Tmpl tmpl = null;

	// 模版中的图片列表
	private List<String> images = new ArrayList<String>();

	/**
	 * 创建邮件连接对象
	 * <p>
	 * 隐式创建发件人(user@)
	 * 
	 * @param user
	 *            邮箱
	 * @param password
	 *            口令
	 */
	public MailUtils(String user, String password) {
		// The sender defaults to the login user, so the user name must be a usable address unless
		// setFrom() replaces it.
		this.user = user;
		this.password = password;
		this.from = this.user;
	}

	/**
	 * 重新设置发件人(可选)
	 * 
	 * @param from
	 *            发件人地址
	 */
	public void setFrom(String from) {
		// An address that fails the email check is ignored, and the earlier sender stays.
		if (PartternKits.isEmail(from))
			this.from = from;
	}

	/**
	 * 设置邮件主题
	 * 
	 * @param subject
	 *            邮件主题
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * 设置邮件正文
	 * 
	 * @param content
	 *            正文
	 */
	public void setContent(String content) {
		this.content = content;
	}

	// 添加收件人
	private void addRecipients(List<String> list, String address) {

		if (list == null)
			list = new ArrayList<String>();

		// Addresses that fail the email check are dropped with no error.
		if (PartternKits.isEmail(address))
			list.add(address);
	}

	/**
	 * 添加收件人
	 * 
	 * @param address
	 *            收件人地址
	 */
	public void addTo(String address) {
		addRecipients(this.toes, address);
	}

	/**
	 * 添加抄送人
	 * 
	 * @param address
	 *            抄送人地址
	 */
	public void addCc(String address) {
		addRecipients(this.cces, address);
	}

	/**
	 * 添加暗抄送人
	 * 
	 * @param address
	 *            暗抄送人地址
	 */
	public void addBcc(String address) {
		addRecipients(this.bccs, address);
	}

	/**
	 * 添加附件(可以为图片等内容)
	 * 
	 * @param attachPath
	 *            附件路径
	 */
	public void addAttachment(String attachPath) {
		File file = new File(attachPath);
		// Paths that do not exist at call time are skipped, and the file is read only when send()
		// builds the message.
		if (file.exists())
			attachments.add(attachPath);
	}

	/**
	 * 初始化模版，按内置模版路径赋值
	 * <p>
	 * message_format = MessageFormat.format(message, Object[])
	 * <p>
	 * message内通过占位符"{数字}"代表args中下标对应的参数
	 * 
	 * @param path
	 *            模版路径
	 * @param args
	 *            参数列表
	 */
	public void setTmpl(String path, Object[] args) {

		// Replaces any earlier template and starts it with an empty params map.
		tmpl = new Tmpl(path, args);
	}

	/**
	 * 初始化模版，按内置模版路径赋值
	 * <p>
	 * replace_text = params.get(key).replace(param_key, param_val)
	 * <p>
	 * message_format = MessageFormat.format(message, Object[])
	 * <p>
	 * message内通过占位符"{数字}"代表args中下标对应的参数
	 * 
	 * @param path
	 *            模版路径
	 * @param args
	 *            代入message的参数列表，按序替换"{下标}"
	 * @param params
	 *            代入message的参数列表，按key查找、替换其中的"[[key]]"
	 */
	public void setTmpl(String path, Object[] args, HashMap<String, String> params) {

		tmpl = new Tmpl(path, args);
		// The given map itself is stored, so later addTmplParam() calls write into the caller's
		// map.
		tmpl.setParams(params);
	}

	/**
	 * 模版中需要添加的参数(可多次)
	 * <P>
	 * replace_text = params.get(key).replace(param_key, param_val)
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 */
	public void addTmplParam(String key, String value) {
		// Params added before setTmpl() are discarded, so setTmpl() must be called first.
		if (tmpl != null)
			tmpl.addParam(key, value);
	}

	/**
	 * 添加模版内需加载的图片(可以多张)
	 * <p>
	 * 使用时，模版内部以img标签引用：<img src="cid:图片key" />
	 * 
	 * @param imgPath
	 *            图片路径
	 */
	public void addImage(String imgPath) {
		File file = new File(imgPath);
		// Images are embedded only when a template is set; with plain content they are not sent.
		if (file.exists())
			images.add(imgPath);
	}

	// 判断收件人列表是否为空
	private boolean recipientsEmpty(List<String> list) {
		return list == null || list.isEmpty();
	}

	// 生成收件人地址
	private String genRecipients(List<String> list) {
		if (list == null || list.isEmpty())
			return "";
		else
			return String.join(",", list);
	}

	/**
	 * 发送邮件(可选添加抄送、暗抄送等)
	 * 
	 * @throws BoeException
	 */
	public void send() throws BoeException {

		// At least one of To, Cc or Bcc must hold an address.
		if (recipientsEmpty(toes) && recipientsEmpty(cces) && recipientsEmpty(bccs))
			throw new BoeException(ErrorMsg.RECIPIENT_NULL);

		// 通过ssl安全连接发送邮件
		Security.addProvider(new Provider());

		// 配置邮件会话对象
		Properties properties = System.getProperties();
		// These values are written into the JVM-wide system properties, so they stay set after
		// this call.
		properties.setProperty("mail.smtp.host", smtp);
		properties.setProperty("mail.smtp.auth", "true");
		// Port 465 with an SSL socket factory gives an implicit TLS connection. With fallback set
		// to false, no plain socket is tried, and the server's certificate must name the host.
		properties.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		properties.setProperty("mail.smtp.socketFactory.fallback", "false");
		properties.setProperty("mail.smtp.ssl.checkserveridentity", "true");
		properties.setProperty("mail.smtp.port", "465");
		properties.setProperty("mail.smtp.socketFactory.port", "465");

		// 获取会话对象
		Session session = Session.getInstance(properties, new Authenticator() {
			// Called by JavaMail when the server asks for login, because mail.smtp.auth is true.
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		});

		try {
			// 邮件DTO
			MimeMessage message = new MimeMessage(session);

			// 发件箱、收件箱等
			message.setFrom(this.from);
			message.addRecipients(Message.RecipientType.TO, genRecipients(toes));
			message.addRecipients(Message.RecipientType.CC, genRecipients(cces));
			message.addRecipients(Message.RecipientType.BCC, genRecipients(bccs));

			// 邮件主题
			message.setSubject(this.subject);

			// 多部分发送
			MimeMultipart mimeBodies = new MimeMultipart();

			// 依次添加附件
			if (this.attachments != null) {
				for (String path : this.attachments) {

					// 解析新建部分
					MimeBodyPart mimeBody = new MimeBodyPart();
					// The file is read only when the message is written out, and the part's file
					// name is the file's base name.
					DataHandler dataHandler = new DataHandler(new FileDataSource(path));
					String fileName = dataHandler.getName();

					// 代入附属件
					mimeBody.setDataHandler(dataHandler);
					mimeBody.setFileName(fileName);
					mimeBodies.addBodyPart(mimeBody);
				}
			}

			// 添加邮件正文
			MimeBodyPart contentPart = new MimeBodyPart();
			// A template takes precedence, and the content set by setContent() is then ignored.
			if (tmpl != null) {
				// 是否需要添加图片
				if (images != null) {
					for (String path : images) {

						// 解析新建部分
						MimeBodyPart mimeBody = new MimeBodyPart();
						DataHandler dataHandler = new DataHandler(new FileDataSource(path));
						String fileName = dataHandler.getName();

						// 加入图片(用尾缀前的文件名作为文件ID)
						String fileId = fileName;
						// "logo.png" gives ID "logo", which the template references as cid:logo; a
						// name like ".bashrc" (dot at index 0) keeps its full name.
						int idx = fileName.lastIndexOf(".");
						if (idx > 0)
							fileId = fileName.substring(0, idx);
						mimeBody.setDataHandler(dataHandler);
						mimeBody.setContentID(fileId);
						mimeBodies.addBodyPart(mimeBody);
					}
				}
				// 从模版内获取正文
				TmplReader reader = new TmplReader();
				String str = reader.commonReader(tmpl.getPath(), tmpl.getParams());
				if (str == null)
					throw new BoeException(ErrorMsg.TMPL_NULL);
				// This runs after the [[key]] substitution. Only "{index}" is a placeholder, so {0}
				// takes args[0]; apostrophes and other braces in the template or in substituted
				// values are quoted and kept as they are.
				str = str.replace("'", "''").replaceAll("\\{(?!\\d+\\})|(?<!\\{\\d{1,9})\\}", "'$0'");
				// Trace: "a{b}'c {0}" becomes "a'{'b'}'''c {0}" after quoting, and with args ["x"]
				// MessageFormat gives "a{b}'c x".
				str = MessageFormat.format(str, tmpl.getArgs());
				contentPart.setContent(str, "text/html;charset=utf-8");
			} else {
				// 创建正文
				if (this.content != null)
					contentPart.setContent(this.content, "text/html;charset=utf-8");
			}
			// The body part is added after all attachments and images, so it is always the last
			// part.
			mimeBodies.addBodyPart(contentPart);

			// 邮件正文
			message.setContent(mimeBodies);
			// Updates headers such as Content-Type to match the multipart before sending.
			message.saveChanges();

			// 发送邮件
			Transport.send(message);

		} catch (MessagingException e) {
			// 任何异常，均按邮件发送失败处理
			throw new BoeException(e.getMessage());
		}
	}
}

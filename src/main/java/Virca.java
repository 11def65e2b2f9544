import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Virca extends MIDlet implements Runnable, CommandListener {
	public final static String version = "Virca 1.0.3";
	private Display disp;
	private VircaScreen vs;
	private OptionsScreen os;
	private InputScreen is;
	private List ms;
	private volatile InputStream in;
	private OutputStream out;
	private StreamConnection conn;
	private Thread reader;
	private StringBuffer sb;
	private String channels, user, nickname, passwd, server;
	private int conmode;
	private String session;
	private int RX = 0, TX = 0;

	boolean nochannels = true;

	public Virca() {
		try {
			state = INIT;
			disp = Display.getDisplay(this);
			vs = new VircaScreen();

			vs.addCommand(input);
			vs.addCommand(menu);
			vs.setCommandListener(this);

			ms = new List("Virca Menu", Choice.IMPLICIT);
			ms.addCommand(mok);
			ms.addCommand(mcancel);

			ms.append("Clear", null);
			ms.append("Close window", null);
			ms.append("Reinit", null);
			ms.append("Quit", null);
			ms.setCommandListener(this);

			is = new InputScreen(this);
			os = new OptionsScreen(this);
			sb = new StringBuffer();
		} catch (Exception e) {
			disp.setCurrent(new Alert(e.toString()), vs);
		}
	}
	private Command input = new Command("Input", Command.SCREEN, 1),
			menu = new Command("Menu", Command.SCREEN, 2),
			mok = new Command("Ok", Command.OK, 1),
			mcancel = new Command("Cancel", Command.CANCEL, 2);
	private static final int INIT = 0,
			OPTS = 1,
			INPUT = 2,
			NORM = 3,
			MENU = 4,
			RECONN = 5,
			SWAP = 6;
	private int state;

	public void commandAction(Command c, Displayable d) {
		int cc;
		switch (state) {
			case NORM:
				if (c == input) {
					setInput();
				} else if (c == menu) {
					setMenu();
				}
				break;
			case MENU:
				cc = ms.getSelectedIndex();
				if (c == mcancel) {
					setNormal();
				} else if (cc == 2) {
					vs.init();
					setNormal();
				} else if (cc == 3) {
					send("QUIT :" + version);
					try {
						conn.close();
					} catch (Exception e) {
					}
					notifyDestroyed();
				} else if (cc == 0) {
					vs.clear();
					setNormal();
				} else if (cc == 1) {
					vs.closeCurrent();
					setNormal();
				} else {
					setNormal();
				}
				break;
		}
	}

	public void run() {
		String line = null, from = null, msg = null, msgt = null, channel = null,
				reply = null;
		boolean action = false;
		try {
			while ((line = recv()) != null) {
				if (line.length() == 0) {
					continue;
				}

				try {
					Runtime.getRuntime().gc();
					int col;
					if (line.startsWith("PING")) {
						if ((col = line.indexOf(":")) != -1) {
							send("PONG " + line.substring(col + 1));
						} else {
							send("PONG " + line.substring(line.length() > 5 ? 5 : 4));
						}
						continue;
					}
					col = line.indexOf(" ");
					from = line.substring(1, col);
					line = line.substring(col + 1);
					int fr = from.indexOf("!");
					col = line.indexOf(" ");
					if (col == -1) {
						continue;
					}
					reply = line.substring(0, col);
					line = line.substring(col + 1);
					msgt = line.substring(line.indexOf(":") + 1);
					if (fr == -1) {
						char c = reply.charAt(0);
						if (Character.isDigit(c)) {
							switch (Integer.parseInt(reply)) {
								default:
									break;
								case 471:
								case 473: // Channel invite only/banned
								case 474:
								case 475:
									vs.append(null, "Unable to join: " + msgt);
									break;
								case 332: // Topic
									line = line.substring(line.indexOf(" ") + 1);
									String chan = line.substring(0, line.indexOf(" "));
									vs.append(chan, "Topic is \"" + msgt + "\"");
									break;
								case 404: // Cannot send to channel
									vs.append(null, "Can't send to channel: " + msgt);
									break;
								case 353: // Names
									line = line.substring(line.indexOf(" ") + 1);
									line = line.substring(line.indexOf(" ") + 1);
									chan = line.substring(0, line.indexOf(" "));
									vs.append(chan, "People here: " + msgt);
									break;
								case 311:
								case 313:
								case 317:
								case 319:
									line = line.substring(line.indexOf(" ") + 1);
									vs.append(null, "Whois info: " + line);
									break;
								case 432:
									vs.append(null, "Bad nickname: " + msgt);
									break;
								case 433:
									vs.append(null, "This nick is taken. Please change and try again.");
									break;
								case 401:
									vs.append(null, "No such nick: " + msgt);
									break;
							}
						}
					} else {
						from = from.substring(0, fr);
					}
					col = line.indexOf(" ");
					if (col != -1) {
						channel = line.substring(0, col);
					}
					line = line.substring(col + 1);
					if (reply.equals("PRIVMSG") || reply.equals("NOTICE")) {

						msg = msgt;
						if (msg.startsWith("\u0001ACTION ")) {
							msg = msg.substring(8, msg.charAt(msg.length() - 1) == 1 ? msg.length() - 1 : msg.length());
							action = true;
						} else {
							action = false;
						}
						if (channel.charAt(0) != '#' && channel.charAt(0) != '%') {
							channel = from;
						}

						if (action) {
							vs.append(channel, "*" + from + " " + msg);
						} else {
							vs.append(channel, from + ": " + msg);
						}
					} else if (reply.equals("JOIN")) {
						if (nochannels) {
							vs.renameCurrent(msgt);
							nochannels = false;
						}
						vs.append(msgt, from + " joined " + msgt);
					} else if (reply.equals("QUIT")) {
						vs.append(null, from + " quit: " + msgt);
					} else if (reply.equals("PART")) {
						vs.append(channel, from + " left: " + msgt);
					} else if (reply.equals("MODE")) {
						vs.append(channel.charAt(0) == '#' ? channel : null,
								from + " sets mode " + msgt);
					} else if (reply.equals("KICK")) {
						int space = line.indexOf(" ");
						if (space == -1) {
							continue;
						}
						String kicked = line.substring(0, space);
						vs.append(channel, from + " kicked " + kicked + ": " + msgt);
					} else if (reply.equals("TOPIC")) {
						vs.append(channel, from + " set topic to: \"" + msgt + "\"");
					}
				} catch (RuntimeException e) {
					vs.append(null, "Hmm: " + e);
					e.printStackTrace();
				}
			}
			conn.close();
		} catch (Exception e) {
			vs.append(null, "!Error: " + e + " : \"" + line + "\" : " + (line != null ? line.length() : 0));
			try {
				conn.close();
			} catch (Exception e2) {
			}
		}
		if (state != RECONN) {
			vs.append(null, "!Disconnected.");
		}
	}

	public void setOptions() {
		state = OPTS;
		disp.setCurrent(os);
	}

	public void setInput() {
		state = INPUT;
		is.init();
		is.setReply(vs.getCurrent());
		disp.setCurrent(is);
	}

	public void setNormal() {
		state = NORM;
		disp.setCurrent(vs);
	}

	public void setMenu() {
		state = MENU;
		disp.setCurrent(ms);
	}

	public void optsCompleted() {
		if (state != OPTS) {
			return;
		}

		setNormal();
		vs.init(os.getFontSize());
		vs.append(null, version);
		vs.append(null, "\ufffd Alex Example");
		vs.append(null, "www.virca-author.example");
		vs.append(null, "");
		vs.repaint();

		server = os.getHost();
		channels = os.getChan();
		nickname = os.getNick();
		user = os.getUser();
		conmode = os.getMode();
		passwd = os.getPass();

		os = null;
		Runtime.getRuntime().gc();
		connect();
		Runtime.getRuntime().gc();
	}

	public void inputCompleted(boolean reset) {
		setNormal();
		if (reset) {
			new InputRunner(this).start();
		}
	}

	public void inputCompleted() {
		String text = is.getText();
		int type = is.getMode();
		int col;
		String cmd, args;
		if (text.charAt(0) == '/') {
			col = text.indexOf(" ");
			cmd = text.substring(1, col != -1 ? col : text.length()).toLowerCase();
			args = col == -1 ? "" : text.substring(col + 1);
			if (cmd.equals("msg") || cmd.equals("m")) {
				args = args.trim();
				col = args.indexOf(" ");
				if (col == -1) {
					vs.append(null, "Usage: /msg nick text");
				} else {
					String nick = args.substring(0, col);
					String msg = args.substring(col + 1);
					send("PRIVMSG " + nick + " :" + msg);
					vs.append(nick, ">" + nickname + ": " + msg);
				}
			} else if (cmd.equals("raw")) {
				send(args);
				vs.append(null, "-->" + args);
			} else if (cmd.equals("n") || cmd.equals("nick")) {
				send("NICK " + args);
				nickname = args;
			} else if (cmd.equals("j") || cmd.equals("join")) {
				send("JOIN " + args);
			} else if (cmd.equals("me")) {
				send("PRIVMSG " + is.getReply() + " :\u0001ACTION " + args + "\u0001");
				vs.append(is.getReply(), "* " + nickname + " " + args);
			} else if (cmd.equals("p") || cmd.equals("c") || cmd.equals("part") || cmd.equals("close")) {
				if (args.length() == 0) {
					args = version;
				}
				send("PART " + is.getReply() + " :" + args);
				vs.closeCurrent();
			} else if (cmd.equals("q") || cmd.equals("query")) {
				if (args.length() == 0) {
					vs.append(null, "Usage: /query nick");
				} else {
					vs.append(args, "");
					vs.setScreen(args);
				}
			} else if (cmd.equals("w") || cmd.equals("where")) {
				vs.append(is.getReply(), "This is " + is.getReply());
			} else if (cmd.equals("names")) {
				if (col == -1) {
					send("NAMES " + is.getReply());
				} else {
					send("NAMES " + args);
				}
			} else if (cmd.equals("whois")) {
				if (col == -1) {
					vs.append(null, "Usage: /whois nick");
				} else {
					send("WHOIS " + args);
				}
			} else if (cmd.equals("t") || cmd.equals("topic")) {
				if (args.length() == 0) {
					vs.append(null, "Usage: /topic topic-text");
				} else {
					send("TOPIC " + is.getReply() + " :" + args);
				}
			} else if (cmd.equals("server")) {
				if (col == -1) {
					vs.append(null, "Usage: /server host:port");
				} else {
					state = RECONN;
					server = args.trim();
					if (server.indexOf(":") == -1) {
						server += ":6667";
					}
					send("QUIT :" + version);
					connect();
					state = NORM;
				}
			} else if (cmd.equals("data")) {
				vs.append(null, "Received " + RX + "b, Sent " + TX + "b");
			} else if (cmd.equals("help")) {
				vs.append(null, "Please see www.virca-author.example for help");
			} else {
				vs.append(null, "Sorry, don't know \"" + cmd + "\"");
			}
		} else { // Plain message or ACTION
			if (type == 0) {
				send("PRIVMSG " + is.getReply() + " :" + text);
				vs.append(is.getReply(), ">" + nickname + ": " + text);
			} else if (type == 1) {
				send("PRIVMSG " + is.getReply() + " :\u0001ACTION " + text + "\u0001");
				vs.append(is.getReply(), "* " + nickname + " " + text);
			}
		}
	}

	public void shutdown() {
		notifyDestroyed();
	}

	public void connect() {
		try {
			if (conn != null) {
				conn.close();
			}
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (reader != null) { // The old reader ends on the closed stream; only then is in replaced
				reader.join();
			}
			sb.delete(0, sb.length());
		} catch (Exception ouch) {
		}
		try {
			vs.append(null, "!Connecting... wait");
			switch (conmode) {
				case 0:
					conn = (StreamConnection) Connector.open("socket://" + server);
					in = conn.openInputStream();
					out = conn.openOutputStream();
					if (passwd.length() != 0) {
						send("PASS " + passwd);
					}
					break;
				case 1:
				case 2:
					HttpConnection httpc = (HttpConnection) Connector.open("http://" + server);
					httpc.setRequestProperty("IRC-USER", user);
					httpc.setRequestProperty("IRC-PASS", passwd);
					session = httpc.getHeaderField("IRC-SESSION");
					if (session == null) {
						session = "null";
					}
					in = httpc.openInputStream();
					conn = httpc;
					break;
			}
			send("USER " + user + " 0 * :" + version);
			Thread.sleep(1000);
			send("NICK " + nickname);
			Thread.sleep(1000);
			int divider;
			String chans = channels;
			while ((divider = chans.indexOf(",")) != -1) {
				send("JOIN " + chans.substring(0, divider));
				chans = chans.substring(divider + 1);
			}
			send("JOIN " + chans.substring(divider + 1));

			reader = new Thread(this);
			reader.start();
		} catch (Exception ouch) {
			vs.append(null, "!Error connecting: " + ouch);
			displayError("Can't connect", ouch.toString(), vs);
		}
	}

	private void httpSend(String text) throws IOException {
		HttpConnection httpc = (HttpConnection) Connector.open("http://" + server + "/");
		httpc.setRequestMethod("POST");
		httpc.setRequestProperty("IRC-SESSION", session);
		OutputStream httpout = httpc.openOutputStream();
		httpout.write((text + "\n").getBytes());
		httpout.close();
		httpc.getResponseCode(); // The request is sent only when the response is asked for
		httpc.close();
	}

	public synchronized void send(String text) {
		TX += text.length() + 1;
		try {
			switch (conmode) {
				case 0:
					out.write((text + "\n").getBytes());
					out.flush();
					break;
				case 1:
					httpSend(text);
					break;
				case 2:
					if (in != null) { // Both stay null when the last POST or GET failed
						in.close();
						conn.close();
					}
					in = null;
					conn = null;
					Runtime.getRuntime().gc();
					httpSend(text);
					HttpConnection httpc = (HttpConnection)
						Connector.open("http://" + server);
					httpc.setRequestProperty("IRC-SESSION", session);
					in = httpc.openInputStream();
					conn = httpc;
					Runtime.getRuntime().gc();
					synchronized (this) {
						notifyAll();
					}
					break;
			}
		} catch (Exception ouch) {
			ouch.printStackTrace();
			vs.append(null, "!Error sending: " + ouch);
		}
		Runtime.getRuntime().gc();
	}

	public String recv() {
		try {
			int ch;
			while ((ch = in.read()) != '\n') {
				if (ch == -1) {
					throw new Exception("Connection EOF at " + sb.length());
				}
				if (ch != '\r') {
					sb.append((char) ch);
				}
			}
		} catch (Exception ouch) {
			if (state == RECONN) {
				return null;
			}
			if (conmode == 2) { // Wait until the next send reopens the input stream
				try {
					synchronized (this) {
						wait(5000);
					}
				} catch (Exception e) {
				}
				return "";
			}
			vs.append(null, "!Error receiving: " + ouch);
			return null;
		}
		RX += sb.length() + 1;
		String r = sb.toString();
		sb.delete(0, sb.length());
		return r;
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		if (state == INIT) {
			setOptions();
		}
	}

	public void displayError(String title, String text, Displayable next) {
		Alert alert = new Alert(title, text, null, null);
		alert.setTimeout(Alert.FOREVER);
		disp.setCurrent(alert, next);
	}

	public void display(Displayable d) {
		disp.setCurrent(d);
	}
}

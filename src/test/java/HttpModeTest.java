import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class HttpModeTest
{
    /**
     * The test's HTTP IRC gateway: answers each GET with the session s1 and keeps its body open
     * for the test's lines, answers each POST with 200 (but a POST of the line "lost" with nothing),
     * and notes every request in order as "GET user pass session" or "POST session line".
     */
    static class Gateway extends Thread
    {
        /**
         * Bound to port 0 so the system picks a free port; start reads it back with getLocalPort
         * to build the host the phone is given.
         */
        final ServerSocket server;
        /**
         * Filled by the gateway thread and drained by next on the test thread, so the test can
         * wait for each request in arrival order.
         */
        final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
        /**
         * volatile because run sets it on the gateway thread while say writes to it from the test
         * thread; each new GET replaces it, so say writes to the most recent GET's body.
         */
        volatile OutputStream body;

        Gateway() throws Exception
        {
            server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            // A daemon thread cannot keep the JVM running after the tests finish.
            setDaemon(true);
            start();
        }

        public void run()
        {
            // The loop stops only after close shuts the server socket: the blocked accept throws,
            // that exception is recorded, and this check then ends the loop.
            while (!server.isClosed())
            {
                try
                {
                    Socket s = server.accept();
                    // With a 5 s read timeout, a client that stalls cannot block the single accept
                    // loop forever; the timeout is recorded like any other exception.
                    s.setSoTimeout(5000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Headers the client does not send stay null, which is why the opening GET is
                    // recorded as "GET user pw null" and later http-swap GETs as "GET null null
                    // s1".
                    String request = in.readLine(), user = null, pass = null, session = null;
                    int length = 0;
                    // Reads headers up to the blank line; names are lowercased so case does not
                    // matter, and each value is what follows the first colon, trimmed.
                    for (String h = in.readLine(); h.length() > 0; h = in.readLine())
                    {
                        String name = h.substring(0, h.indexOf(':')).toLowerCase(), value = h.substring(h.indexOf(':') + 1).trim();
                        if (name.equals("irc-user"))
                            user = value;
                        else if (name.equals("irc-pass"))
                            pass = value;
                        else if (name.equals("irc-session"))
                            session = value;
                        else if (name.equals("content-length"))
                            length = Integer.parseInt(value);
                    }
                    OutputStream out = s.getOutputStream();
                    if (request.startsWith("GET"))
                    {
                        // There is no Content-Length and the socket stays open, so the client
                        // keeps reading this body for later lines; the session id is always s1.
                        out.write("HTTP/1.0 200 OK\r\nIRC-SESSION: s1\r\n\r\n".getBytes());
                        out.flush();
                        body = out;
                        // The request is recorded only after body is set, so once next has
                        // returned a GET, say writes into that GET's stream.
                        requests.add("GET " + user + " " + pass + " " + session);
                    }
                    else
                    {
                        char[] line = new char[length];
                        for (int n = 0; n < length; n += in.read(line, n, length - n))
                            ;
                        // A line ending in ":lost", such as "PRIVMSG #one :lost", gets no status
                        // line at all; the socket closes without an answer, so the client's POST
                        // fails.
                        if (!new String(line).trim().endsWith(":lost"))
                            out.write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                        s.close();
                        requests.add("POST " + session + " " + new String(line).trim());
                    }
                }
                catch (Exception e)
                {
                    // Errors, such as read timeouts, are queued as text, so the next call to next
                    // returns them and the test's comparison shows them.
                    requests.add(e.toString());
                }
            }
        }

        String next() throws Exception
        {
            String r = requests.poll(10, TimeUnit.SECONDS);
            if (r == null)
                throw new AssertionError("no request came");
            return r;
        }

        void say(String line) throws Exception
        {
            body.write((line + "\n").getBytes());
            body.flush();
        }
    }

    /**
     * Set by start, which every test calls before close runs.
     */
    Gateway gateway;

    @After
    public void close() throws Exception
    {
        gateway.server.close();
    }

    /** Uses the default profile, nick "me" and password "pw", through the gateway in this mode. */
    Phone start(int mode) throws Exception
    {
        Phone phone = new Phone();
        gateway = new Gateway();
        // The generated user name is read first, so it can be matched against the IRC-USER header
        // and the USER line.
        String user = phone.options().getUser();
        // Profile 0, action 1: Edit the default profile.
        phone.choose(0, 1);
        Profile p = phone.shown(Profile.class, null);
        p.nick.setString("me");
        p.pass.setString("pw");
        phone.press("Ok");
        phone.use(0, "127.0.0.1:" + gateway.server.getLocalPort(), "#one", mode);
        assertEquals("GET " + user + " pw null", gateway.next());
        assertEquals("POST s1 USER " + user + " 0 * :Virca 1.0.3", gateway.next());
        return phone;
    }

    @Test
    public void httpModeGetsLinesAndPostsEachSend() throws Exception
    {
        // Mode 1 keeps the first GET open and sends each line as its own POST, with no further
        // GETs.
        Phone phone = start(1);
        assertEquals("POST s1 NICK me", gateway.next());
        assertEquals("POST s1 JOIN #one", gateway.next());
        gateway.say(":me!u@h JOIN :#one");
        gateway.say(":bob!u@h PRIVMSG #one :over http");
        phone.await("#one", "bob: over http");
        phone.input("hi", 0);
        assertEquals("POST s1 PRIVMSG #one :hi", gateway.next());
    }

    @Test
    public void httpSwapReopensTheGetAfterEachSend() throws Exception
    {
        // Mode 2 alternates: after each POST, the client opens a new GET that carries only the
        // session id.
        Phone phone = start(2);
        assertEquals("GET null null s1", gateway.next());
        assertEquals("POST s1 NICK me", gateway.next());
        assertEquals("GET null null s1", gateway.next());
        assertEquals("POST s1 JOIN #one", gateway.next());
        assertEquals("GET null null s1", gateway.next());
        gateway.say(":me!u@h JOIN :#one");
        gateway.say(":bob!u@h PRIVMSG #one :over swap");
        phone.await("#one", "bob: over swap");
        // This message makes the gateway drop its POST without an answer.
        phone.input("lost", 0);
        assertEquals("POST s1 PRIVMSG #one :lost", gateway.next());
        phone.input("hi", 0);
        String r; // The phone's HTTP stack may send the dropped POST once more before it fails
        while (!(r = gateway.next()).equals("POST s1 PRIVMSG #one :hi"))
            assertEquals("POST s1 PRIVMSG #one :lost", r);
        assertEquals("GET null null s1", gateway.next());
        gateway.say(":bob!u@h PRIVMSG #one :still here");
        phone.await("#one", "bob: still here");
        // No request is left over once the last line has shown.
        assertTrue(gateway.requests.isEmpty());
    }
}

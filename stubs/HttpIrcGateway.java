/*
 * Stand-in for the HTTP IRC gateway that Virca's "http" and "http-swap" connection modes talk to.
 * The real gateway is the maker's own server and can't be had; this one does the same work for a
 * run on one machine, bridging each HTTP session to an IRC server over TCP.
 *
 *   java stubs/HttpIrcGateway.java <listen port> <irc host:port>
 *
 * It listens on 127.0.0.1 only.
 * - GET / with IRC-USER and IRC-PASS opens a session: a TCP connection to the IRC server (sent PASS
 *   first when IRC-PASS is not empty). The answer carries the header IRC-SESSION: <id> and a body
 *   that goes on for as long as the session, with each of the server's lines ending in \n.
 * - POST / with IRC-SESSION writes the body's line to that session's IRC connection.
 * - GET / with IRC-SESSION alone resumes that session's body, starting with the lines that came
 *   while no GET was open; a newer GET for a session ends the older one.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class HttpIrcGateway
{
    /** One IRC connection, the GET that carries its lines now, and the lines not yet carried. */
    static class Session
    {
        String id;
        Socket irc;
        Socket reader;
        boolean ended;
        final LinkedList<String> lines = new LinkedList<>();
    }

    static final Map<String, Session> sessions = new HashMap<>();
    static String ircHost;
    static int ircPort, lastId;

    public static void main(String[] args) throws IOException
    {
        if (args.length != 2 || args[1].indexOf(':') == -1)
        {
            System.err.println("usage: java stubs/HttpIrcGateway.java <listen port> <irc host:port>");
            System.exit(2);
        }
        ircHost = args[1].substring(0, args[1].lastIndexOf(':'));
        ircPort = Integer.parseInt(args[1].substring(args[1].lastIndexOf(':') + 1));
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("HTTP IRC gateway on 127.0.0.1:" + server.getLocalPort() + " for " + args[1]);
        while (true)
        {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static void serve(Socket s)
    {
        try
        {
            InputStream in = s.getInputStream();
            String request = readLine(in);
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); h != null && h.length() > 0; h = readLine(in))
                if (h.indexOf(':') != -1)
                    headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
            String id = headers.get("irc-session");
            Session session;
            synchronized (sessions)
            {
                session = id == null ? null : sessions.get(id);
            }
            if (request == null)
                s.close();
            else if (request.startsWith("POST "))
                post(s, in, session, headers);
            else if (request.startsWith("GET ") && id == null)
                get(s, open(headers.get("irc-user"), headers.get("irc-pass")));
            else if (request.startsWith("GET ") && session != null)
                get(s, session);
            else
                answer(s, "404 Not Found", "Content-Length: 0\r\n", true);
        }
        catch (IOException e)
        {
            System.out.println("request failed: " + e);
            close(s);
        }
    }

    /** Connects a new session to the IRC server and starts moving its lines into the session. */
    static Session open(String user, String pass) throws IOException
    {
        Session session = new Session();
        session.irc = new Socket(ircHost, ircPort);
        if (pass != null && pass.length() > 0)
            session.irc.getOutputStream().write(("PASS " + pass + "\r\n").getBytes(StandardCharsets.UTF_8));
        synchronized (sessions)
        {
            session.id = String.valueOf(++lastId);
            sessions.put(session.id, session);
            System.out.println("session " + session.id + " for user " + user);
        }
        new Thread(() -> {
            try
            {
                InputStream irc = session.irc.getInputStream();
                for (String line = readLine(irc); line != null; line = readLine(irc))
                    synchronized (session)
                    {
                        session.lines.add(line);
                        session.notifyAll();
                    }
            }
            catch (IOException e)
            {}
            synchronized (session)
            {
                session.ended = true;
                session.notifyAll();
            }
        }).start();
        return session;
    }

    /** Answers a GET with the session's id and carries its lines until the client or the server goes. */
    static void get(Socket s, Session session) throws IOException
    {
        answer(s, "200 OK", "IRC-SESSION: " + session.id + "\r\nContent-Type: text/plain\r\n", false);
        synchronized (session)
        {
            if (session.reader != null)
                close(session.reader);
            session.reader = s;
            session.notifyAll();
        }
        // The client ends a GET by closing it; the watcher hands the lines on to the next GET then.
        new Thread(() -> {
            try
            {
                while (s.getInputStream().read() != -1)
                    ;
            }
            catch (IOException e)
            {}
            synchronized (session)
            {
                if (session.reader == s)
                    session.reader = null;
                session.notifyAll();
            }
        }).start();
        OutputStream out = s.getOutputStream();
        while (true)
        {
            String line;
            synchronized (session)
            {
                while (session.reader == s && session.lines.isEmpty() && !session.ended)
                    waitOn(session);
                if (session.reader != s || session.lines.isEmpty())
                    break;
                line = session.lines.removeFirst();
            }
            try
            {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            catch (IOException e)
            {
                synchronized (session)
                {
                    session.lines.addFirst(line);
                }
                break;
            }
        }
        close(s);
    }

    /** Writes the POST body's line to the session's IRC connection. */
    static void post(Socket s, InputStream in, Session session, Map<String, String> headers) throws IOException
    {
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        for (int n = 0, r; n < body.length; n += r)
            if ((r = in.read(body, n, body.length - n)) == -1)
                throw new IOException("short body");
        if (session == null)
        {
            answer(s, "404 Not Found", "Content-Length: 0\r\n", true);
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        for (String line : text.split("\r?\n"))
            if (line.length() > 0)
                session.irc.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        answer(s, "200 OK", "Content-Length: 0\r\n", true);
    }

    static void answer(Socket s, String status, String headers, boolean end) throws IOException
    {
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.0 " + status + "\r\n" + headers + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        if (end)
            s.close();
    }

    /** One line without its CR LF or LF, or null at the end of the stream. */
    static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n')
        {
            if (c == -1)
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            if (c != '\r')
                line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    static void waitOn(Object o)
    {
        try
        {
            o.wait();
        }
        catch (InterruptedException e)
        {}
    }

    static void close(Socket s)
    {
        try
        {
            s.close();
        }
        catch (IOException e)
        {}
    }
}

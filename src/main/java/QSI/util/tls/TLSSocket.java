package QSI.util.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A TLS client connection. The server's certificate is checked against the
 * JVM's trust store, which javax.net.ssl.trustStore names.
 */
public class TLSSocket
{
    private final SSLSocket m_socket;
    private final InputStream m_in;
    private final OutputStream m_out;

    public TLSSocket(String host, int port) throws IOException
    {
        // The handshake runs here, so a certificate the trust store rejects fails the constructor,
        // not the first write.
        m_socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
        m_socket.startHandshake();
        m_in = m_socket.getInputStream();
        m_out = m_socket.getOutputStream();
    }

    public void write(byte[] data) throws IOException
    {
        m_out.write(data);
        // Flushed on every write so the message leaves before a read waits for the reply.
        m_out.flush();
    }

    /** Reads as InputStream.read does; at the end of the stream the socket is closed and -1 given. */
    public int read(byte[] buf, int off, int len) throws IOException
    {
        // May return fewer than len bytes; callers loop until -1.
        int n = m_in.read(buf, off, len);
        if (n == -1)
        {
            m_socket.close();
        }
        return n;
    }
}

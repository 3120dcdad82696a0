import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Stand-in for the handset's SMS channel (a device, not rebuilt here). BbsBrowser opens it for
 * addresses that start with "sms"; this phone has no such channel, so every read, write or
 * request fails with an IOException, as on a phone without it, and the browser shows its failure
 * page.
 */
public class XConnection implements HttpConnection {
  private static IOException noChannel() {
    return new IOException("no SMS channel on this phone");
  }

  public String getURL() { return null; }
  public String getProtocol() { return "sms"; }
  public String getHost() { return null; }
  public String getFile() { return null; }
  public String getRef() { return null; }
  public String getQuery() { return null; }
  public int getPort() { return 0; }
  public String getRequestMethod() { return GET; }
  public void setRequestMethod(String method) throws IOException { }
  public String getRequestProperty(String key) { return null; }
  public void setRequestProperty(String key, String value) throws IOException { }
  public int getResponseCode() throws IOException { throw noChannel(); }
  public String getResponseMessage() throws IOException { throw noChannel(); }
  public long getExpiration() throws IOException { throw noChannel(); }
  public long getDate() throws IOException { throw noChannel(); }
  public long getLastModified() throws IOException { throw noChannel(); }
  public String getHeaderField(String name) throws IOException { throw noChannel(); }
  public int getHeaderFieldInt(String name, int def) throws IOException { throw noChannel(); }
  public long getHeaderFieldDate(String name, long def) throws IOException { throw noChannel(); }
  public String getHeaderField(int n) throws IOException { throw noChannel(); }
  public String getHeaderFieldKey(int n) throws IOException { throw noChannel(); }
  public String getType() { return null; }
  public String getEncoding() { return null; }
  public long getLength() { return -1; }
  public InputStream openInputStream() throws IOException { throw noChannel(); }
  public DataInputStream openDataInputStream() throws IOException { throw noChannel(); }
  public OutputStream openOutputStream() throws IOException { throw noChannel(); }
  public DataOutputStream openDataOutputStream() throws IOException { throw noChannel(); }
  public void close() throws IOException { }
}

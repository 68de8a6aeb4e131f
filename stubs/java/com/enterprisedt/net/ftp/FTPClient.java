/*
 Stand-in for edtftpj's FTPClient, which no registry serves: only the members that
 ValidateInstall calls, handing on to Apache Commons Net (binary mode, passive).
 */
package com.enterprisedt.net.ftp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;

public class FTPClient
{
    private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
    private String remoteHost;
    private int remotePort = 21;

    public void setRemoteHost(String remoteHost)
    { this.remoteHost = remoteHost; }

    public void setRemotePort(int remotePort)
    { this.remotePort = remotePort; }

    public void connect() throws IOException
    {
      client.connect(remoteHost, remotePort);
      client.enterLocalPassiveMode();
    }

    public void login(String user, String password) throws IOException
    {
      if (!client.login(user, password) || !client.setFileType(FTP.BINARY_FILE_TYPE))
      { throw new IOException("FTP login failed: " + client.getReplyString()); }
    }

    public byte[] get(String remoteFile) throws IOException
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      if (!client.retrieveFile(remoteFile, bytes))
      { throw new IOException("Cannot get " + remoteFile + ": " + client.getReplyString()); }
      return bytes.toByteArray();
    }

    public void quit() throws IOException
    {
      client.logout();
      client.disconnect();
    }
}

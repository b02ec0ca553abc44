/*
 * Holds a trimmed hostname and an integer port, built from separate values or from a single
 * "host:port" string, and compares, prints and formats them. A port that fails to parse never
 * throws and becomes 0 instead.
 */
package com.syrerio.netview.launch.client;

import org.apache.log4j.Category;

class HostnameAndPort
{
    private String hostname = null;
    private int    port     = 0;
    
    public HostnameAndPort(String hostname, int port)
    {
        hostname = hostname.trim();
        this.hostname = hostname;
        this.port     = port;
    }
    
    public HostnameAndPort(String hostname, String sPort)
    {
        super();
        
        init(hostname, sPort);
    }
    
    /**
     * Splits at the first colon, so "server:8080" gives hostname "server" and port 8080. Without a
     * colon the hostname stays null and the port stays 0.
     */
    public HostnameAndPort(String sHostnameAndPort)
    {
        super();
        
        String hostnameTemp = null;
        String sPortTemp = null;
        
        sHostnameAndPort = sHostnameAndPort.trim();
        int iColonPos = sHostnameAndPort.indexOf(':');
        
        if (-1 != iColonPos)
        {
            hostnameTemp = sHostnameAndPort.substring(0, iColonPos);
            sPortTemp    = sHostnameAndPort.substring(iColonPos + 1);
        }

        if (null != hostnameTemp && null != sPortTemp)
        {
            init(hostnameTemp, sPortTemp);
        }
    }
    
    /**
     * Both values are trimmed, so " host " and " 80 " give "host" and 80, while a port of "abc"
     * gives 0.
     */
    public void init(String hostname, String sPort)
    {
        hostname = hostname.trim();
        sPort = sPort.trim();
        
        int portTemp = 0;
        
        try
        {
            portTemp = Integer.parseInt(sPort);
        }
        catch (NumberFormatException e)
        {
            // an unparsable port leaves the port at 0
        }
        
        this.hostname = hostname;
        this.port     = portTemp;
    }
    
    public String getHostname() { return this.hostname; }
    public int    getPort()     { return this.port; }
    
    public String getPortString() { return Integer.toString(this.port); }
    
    public boolean equals(Object other)
    {
        boolean rc = false;
        
        if (null != other && other instanceof HostnameAndPort)
        {
            HostnameAndPort eqOther = (HostnameAndPort) other;
            
            // Two instances are equal only when both the hostname text and the port number match.
            rc = getHostname().equals(eqOther.getHostname()) && getPort() == eqOther.getPort();
        }
        
        return rc;
    }
    
    public String toString()
    {
        // Returns only the hostname; getFormattedString gives the "host:port" form, such as
        // "server:8080".
        return getHostname();
    }
    
    public String getFormattedString()
    {
        return new StringBuffer().append(getHostname()).append(":").append(getPortString()).toString();
    }
    
    static final Category LOG = Category.getInstance(HostnameAndPort.class.getName());
}

package com.meltatra.iabs.wabpc;

import static org.junit.Assert.fail;

import com.meltatra.iabs.iabsapi.PStoreException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.w3c.dom.Element;

import wabpstub.WabpStubServer;

/**
 * Starts the stand-in server in-process on a free port for each test.
 */
public abstract class StandInTestBase
{
    /**
     * Unlike Runnable, this lets the call throw checked exceptions such as PStoreException.
     */
    interface Call
    {
        void run() throws Exception;
    }

    protected ServerSocket standIn;
    protected String url;

    @Before
    public void startStandIn() throws Exception
    {
        // Port 0 takes a free port, so tests don't clash; true makes the acceptor a daemon thread.
        standIn = WabpStubServer.start(0, "stubs/users.properties", true);
        url = "http://127.0.0.1:" + standIn.getLocalPort();
    }

    @After
    public void stopStandIn() throws IOException
    {
        standIn.close();
    }

    protected WABPClientPStore login(String user) throws PStoreException
    {
        // Each test user's password is its name followed by "pw".
        return WABPClientPStore.getConnection(url, user, user + "pw");
    }

    /** The root of a new document holding the text, as the client posts whole documents. */
    protected static Element xml(String text) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /** The reason of the PStoreException that the call throws. */
    protected static int reasonOf(Call call) throws Exception
    {
        try
        {
            call.run();
        }
        catch (PStoreException pse)
        {
            return pse.getReason();
        }
        fail("no PStoreException");
        // Never reached, since fail throws, but the compiler needs a return.
        return -1;
    }
}

/*
 * Tests for DataProducerResolvedFile: each writes a small file into a JUnit temporary folder, runs
 * produce against a recording DataConsumer, and checks the entry line and bytes it receives. The
 * consumer keeps the stream it is handed and, when refuse is set, throws before reading, so a test
 * can then check that the stream was closed. Variables come from a fixed map.
 */
package drarera;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vafer.jdeb.DataConsumer;
import org.vafer.jdeb.mapping.Mapper;
import org.vafer.jdeb.mapping.PermMapper;
import org.vafer.jdeb.utils.MapVariableResolver;

public class DataProducerResolvedFileTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String entry, content;
    InputStream stream;
    boolean refuse;

    final DataConsumer consumer = new DataConsumer()
    {
        public void onEachDir( String n, String l, String u, int ui, String g, int gi, int m, long s ) {}

        public void onEachLink( String n, String t, boolean h, String u, int ui, String g, int gi, int m ) {}

        public void onEachFile( InputStream is, String n, String l, String u, int ui, String g, int gi, int m, long s )
            throws IOException
        {
            // Kept before the refuse check so the closing test can read from it after the
            // exception.
            stream = is;
            if ( refuse ) throw new IOException( "refused" );
            entry = n + " " + u + "/" + ui + " " + g + "/" + gi + " " + Integer.toOctalString( m ) + " " + s;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for ( int b; ( b = is.read() ) >= 0; ) out.write( b );
            content = out.toString( "UTF-8" );
        }
    };

    void produce( String text, String destination, boolean isConfig, Mapper... mappers ) throws IOException
    {
        // Every call rewrites the same hello.conf, which is the name the blank-destination test
        // expects as the fallback.
        File f = new File( tmp.getRoot(), "hello.conf" );
        Files.write( f.toPath(), text.getBytes( "UTF-8" ) );
        HashMap<String, String> vars = new HashMap<>();
        vars.put( "version", "1.2.3" );
        vars.put( "name", "hello" );
        new DataProducerResolvedFile( f, destination, null, null, mappers, new MapVariableResolver( vars ), isConfig ).produce( consumer );
    }

    @Test
    public void packagesPlainFileAsItIs() throws IOException
    {
        produce( "v=[[version]]\n", " /usr/share/hello/a.txt ", false );
        // The padded destination comes back trimmed, and 14 is the byte length of the unresolved
        // text. With no mapper the owner is root/0 and the mode is 100644.
        assertEquals( "/usr/share/hello/a.txt root/0 root/0 100644 14", entry );
        assertEquals( "v=[[version]]\n", content );
    }

    @Test
    public void packagesConfigFileWithVariablesResolved() throws IOException
    {
        produce( "version=[[version]]\nname=[[name]]\n", "/etc/hello/hello.conf", true );
        assertEquals( "version=1.2.3\nname=hello\n", content );
        // 25 is the size after substitution (14 + 11 bytes), not the 34 bytes on disk, so the
        // reported size follows the resolved content.
        assertEquals( "/etc/hello/hello.conf root/0 root/0 100644 25", entry );
    }

    @Test
    public void blankDestinationFallsBackToFileName() throws IOException
    {
        produce( "x", null, false );
        assertTrue( entry.startsWith( "hello.conf " ) );
        produce( "x", " \t ", false );
        assertTrue( entry.startsWith( "hello.conf " ) );
    }

    @Test
    public void mapperOverridesRootDefaults() throws IOException
    {
        // The mapper's user app/1000, group staff/1001 and file mode 0640 replace the root
        // defaults, and the trailing 1 is the size of "x".
        produce( "x", "a", false, new PermMapper( 1000, 1001, "app", "staff", 0640, -1, 0, null ) );
        assertTrue( entry, entry.endsWith( " app/1000 staff/1001 640 1" ) );
    }

    @Test
    public void closesStreamWhenConsumerThrows() throws IOException
    {
        refuse = true;
        try {
            produce( "x", "a", false );
            fail();
        } catch ( IOException e ) {
            assertEquals( "refused", e.getMessage() );
        }
        try {
            // This read must throw; if it returns, produce left the stream open when onEachFile
            // failed.
            stream.read();
            fail( "stream left open" );
        } catch ( IOException closed ) {
        }
    }
}

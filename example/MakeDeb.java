/*
 * Packages one plain file and one config file into a Debian package using jdeb, taking the control
 * directory, output path and file/destination pairs from six arguments. Variable references are
 * resolved from the process environment.
 */
import java.io.File;
import java.util.Arrays;

import drarera.DataProducerResolvedFile;
import org.vafer.jdeb.*;
import org.vafer.jdeb.utils.MapVariableResolver;

/** Builds a .deb: MakeDeb control-dir out.deb file destination config-file destination */
public class MakeDeb
{
    public static void main( String[] args ) throws Exception
    {
        MapVariableResolver resolver = new MapVariableResolver( System.getenv() );
        DataProducer file = new DataProducerResolvedFile( new File( args[2] ), args[3], null, null, null, resolver, false );
        // The true flag makes this the config file, whose variable references are resolved; the
        // plain file above is packaged byte for byte.
        DataProducer conf = new DataProducerResolvedFile( new File( args[4] ), args[5], null, null, null, resolver, true );
        Console console = new Console()
        {
            public void debug( String message ) {}

            public void info( String message ) { System.out.println( message ); }

            public void warn( String message ) { System.err.println( message ); }
        };
        // conf is passed in both lists, so it is added as data and also given as the second list.
        DebMaker maker = new DebMaker( console, Arrays.asList( file, conf ), Arrays.asList( conf ) );
        maker.setControl( new File( args[0] ) );
        maker.setDeb( new File( args[1] ).getAbsoluteFile() );
        maker.createDeb( Compression.GZIP );
    }
}

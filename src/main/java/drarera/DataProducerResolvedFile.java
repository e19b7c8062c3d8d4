/*
 * Supplies one file to a jdeb data consumer as a single archive entry. produce names a tar entry,
 * gives it root ownership and the default file mode, and runs it through the inherited mapping.
 * Config files are filtered with the resolver in memory; other files stream from disk. The
 * consumer gets the stream and entry fields in one onEachFile call.
 */
package drarera;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.vafer.jdeb.DataConsumer;
import org.vafer.jdeb.DataProducer;
import org.vafer.jdeb.mapping.Mapper;
import org.vafer.jdeb.producers.AbstractDataProducer;
import org.vafer.jdeb.shaded.compress.compress.archivers.tar.TarArchiveEntry;
import org.vafer.jdeb.utils.FilteredFile;
import org.vafer.jdeb.utils.VariableResolver;

public class DataProducerResolvedFile
    extends AbstractDataProducer
    implements DataProducer
{

    private final File file;
    private final String destinationName;
    private final VariableResolver resolver;
    private boolean isConfig;

    public DataProducerResolvedFile( File file, String destinationName, String[] includes, String[] excludes, Mapper[] mappers, VariableResolver resolver, boolean isConfig )
    {
        super( includes, excludes, mappers );

        this.file = file;
        this.destinationName = destinationName;
        this.resolver = resolver;
        this.isConfig = isConfig;
    }

    public void produce( final DataConsumer receiver )
        throws IOException
    {

        final String entryName;
        // A null, empty or blank destination falls back to the file's name; "  etc/app.conf "
        // becomes "etc/app.conf".
        if ( destinationName != null && destinationName.trim().length() > 0 )
        {
            entryName = destinationName.trim();
        }
        else
        {
            entryName = file.getName();
        }

        // The true flag keeps any leading slashes in the name.
        final TarArchiveEntry _entry = new TarArchiveEntry( entryName, true );

        // TODO how to set these?
        _entry.setUserId( 0 );
        _entry.setUserName( "root" );
        _entry.setGroupId( 0 );
        _entry.setGroupName( "root" );
        // 0100644: the regular-file type bit plus rw-r--r-- permissions.
        _entry.setMode( TarArchiveEntry.DEFAULT_FILE_MODE );

        // Ownership and mode are set before mapping so mappers see them; size is set afterwards on
        // the returned entry.
        final TarArchiveEntry entry = map( _entry );

        InputStream is;

        if ( this.isConfig ) {
            // TODO don't buffer in memory, just use FilterInputStream
            byte[] b = new FilteredFile( new FileInputStream( file ), resolver ).toString().getBytes();
            // Size is the filtered byte count, which can differ from the file's length on disk.
            entry.setSize( b.length );
            is = new ByteArrayInputStream( b );
        } else {
            entry.setSize( file.length() );
            is = new FileInputStream( file );
        }

        try {

            receiver.onEachFile(
                    is,
                    entry.getName(),
                    entry.getLinkName(),
                    entry.getUserName(),
                    entry.getUserId(),
                    entry.getGroupName(),
                    entry.getGroupId(),
                    entry.getMode(),
                    entry.getSize()
            );

        } finally {

            // Runs even if the consumer throws, so the stream is released either way.
            is.close();

        }

    }

}

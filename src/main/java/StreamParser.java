/*
 * Contract for turning a named input stream and an environment value into a Chunk.
 */
import java.io.IOException;
import java.io.InputStream;

public interface StreamParser {
    Chunk parse(InputStream in, String chunkname, Value env) throws IOException;
}

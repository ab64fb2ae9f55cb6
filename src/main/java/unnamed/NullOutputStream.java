/*
 * Output stream that discards all bytes written to it; INSTANCE offers a shared one, so callers
 * need not allocate.
 */
package unnamed;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {
    public static final NullOutputStream INSTANCE = new NullOutputStream();
    
    @Override
    public void write(byte[] buffer, int offset, int count) {
    }

    @Override
    public void write(byte[] b) {
    }

    @Override
    public void write(int oneByte) {
    }

}

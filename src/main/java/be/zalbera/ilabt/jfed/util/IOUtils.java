package be.zalbera.ilabt.jfed.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
    private IOUtils() { }

    /** Reads the whole stream into a String; the caller closes the stream. */
    public static String streamToString(InputStream in, String charsetName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = in.read(buf)) != -1)
            out.write(buf, 0, read);
        return out.toString(charsetName);
    }

    /** Sets the read permission as File.setReadable(readable, ownerOnly) does. */
    public static void setAllowAllRead(File file, boolean readable, boolean ownerOnly) throws IOException {
        file.setReadable(readable, ownerOnly);
    }

    public static String exceptionToStacktraceString(Throwable t) {
        return TextUtil.exceptionToString(t);
    }
}

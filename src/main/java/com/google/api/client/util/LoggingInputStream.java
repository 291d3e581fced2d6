package com.google.api.client.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
   * {@link InputStream} that logs the data it reads.
   */
public class LoggingInputStream extends FilterInputStream {

    private final LoggingByteArrayOutputStream logStream;

    /**
     * @param inputStream original input stream
     * @param logger logger
     * @param level log level for messages
     * @param contentLoggingLimit content logging limit
     */
    public LoggingInputStream(
            InputStream inputStream, Logger logger, Level level, int contentLoggingLimit) {
        super(inputStream);
        this.logStream = new LoggingByteArrayOutputStream(logger, level, contentLoggingLimit);
    }

    /**
     * Closes the logging copy before the wrapped stream.
     */
    @Override
    public void close() throws IOException {
        logStream.close();
        super.close();
    }

    @Override
    public int read() throws IOException {
        int result = super.read();
        logStream.write(result);
        return result;
    }

    /**
     * Only bytes actually read are logged: a -1 at end of stream or a zero-length read skips the
     * logging write.
     */
    @Override
    public int read(byte b[], int off, int len) throws IOException {
        int num = super.read(b, off, len);
        if (num > 0) {
            logStream.write(b, off, num);
        }
        return num;
    }
}

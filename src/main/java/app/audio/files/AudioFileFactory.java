package app.audio.files;

import android.util.Log;

import audiorec.com.audioreccommons.files.data.WavFileException;

import app.recording3.AmrRecording;
import app.recording3.ImportedRecording;
import app.recording3.Mp4Recording;
import app.recording3.Recording;
import app.recording3.WavRecording;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioFileFactory {

    // cannot be instantiated
    private AudioFileFactory() {}

    // create a reader for an MP4, AAC or M4A file
    private static Mp4Recording createMp4Reader(File file) {
        return new Mp4Recording(file);
    }

    // create a reader for an AMR or 3GP file
    private static AmrRecording createAmrReader(File file) {
        return new AmrRecording(file);
    }

    // picks the reader by file extension; returns null for unsupported files
    public static Recording open(File file) {
        // Extension matching is case-sensitive, so a file ending in ".WAV" returns null.
        if (!isSupportedAudioFile(file)) {
            return null;
        }
        if (file.getAbsolutePath().endsWith(".wav")) {
            return createWavReader(file);
        } else if (file.getAbsolutePath().endsWith(".amr") || file.getAbsolutePath().endsWith(".3gp")) {
            return createAmrReader(file);
        } else if (file.getAbsolutePath().endsWith(".mp4") || file.getAbsolutePath().endsWith(".aac")
            || file.getAbsolutePath().endsWith(".m4a")) {
            return createMp4Reader(file);
        } else if (file.getAbsolutePath().endsWith(".mp3")) {
            return createMp3Reader(file);
        }
        return null;
    }

    // create a reader for an MP3 file
    public static ImportedRecording createMp3Reader(File file) {
        return new ImportedRecording(file);
    }



    // create a reader for a WAV file
    private static WavRecording createWavReader(File file) {
        return openWav(file);
    }

    public static WavRecording openWav(File file) {
        WavRecording reader = new WavRecording(file);

        try {
            reader.setInputStream(new FileInputStream(file));
            int bytesRead = reader.getInputStream().read(reader.getHeaderBuffer(), 0, 12);
            if (bytesRead != 12)
                throw new WavFileException("Not enough wav file bytes for header");

            // Read in RIFF header
            long riffChunkID = readLittleEndian(reader.getHeaderBuffer(), 0, 4);
            long riffChunkSize = readLittleEndian(reader.getHeaderBuffer(),4, 4);
            long riffTypeID = readLittleEndian(reader.getHeaderBuffer(),8, 4);

            // "RIFF"
            if (riffChunkID != 0x46464952)
                throw new WavFileException("Invalid Wav Header data, incorrect riff chunk ID");

            // "WAVE"
            if (riffTypeID != 0x45564157)
                throw new WavFileException("Invalid Wav Header data, incorrect riff type ID");

            // The RIFF size field must equal the file length minus its own 8-byte ID and size
            // prefix. If it differs, it is rewritten in place, and the data chunk's size is fixed
            // where that chunk is found below. Parsing then continues from the stream, which is
            // already past byte 12.
            if (riffChunkSize != reader.getFile().length() - 8) {
                Log.d(AudioFileFactory.class.getName(), "\"fmt \" sub-chunk size is wrong. Fixing WAV header....");
                // The modification time is saved and restored so the header rewrite does not
                // change the file's date.
                long fileLastModified = reader.getFile().lastModified();
                fixWavHeader(reader);
                reader.getFile().setLastModified(fileLastModified);
            }

            boolean foundFormat = false;
            // Read in (and ignore) data chunks until we reach the format
            // Chunk and read in valuable information
            while (true) {
                // Each chunk starts with an 8-byte header, a 4-byte ID and then a 4-byte size. A
                // read of -1 means the stream ended.
                bytesRead = reader.getInputStream().read(reader.getHeaderBuffer(), 0, 8);
                if (bytesRead == -1)
                    throw new WavFileException("Reached end of file without finding format chunk");
                else if (bytesRead != 8)
                    throw new WavFileException("Could not read chunk header");

                long chunkID = readLittleEndian(reader.getHeaderBuffer(),0, 4);
                long chunkSize = readLittleEndian(reader.getHeaderBuffer(),4, 4);

                // Chunk Size must be even. If it's odd, we have to round up
                // Since chunk size doesn't include the pad byte, we must
                // add 1 to the chunk size
                long chunkSizeWithPad = chunkSize;
                // Chunks are padded to an even length. For example, a 17-byte chunk occupies 18
                // bytes before the next chunk header.
                if (chunkSize % 2 == 1)
                    chunkSizeWithPad += 1;

                if (chunkID == 0x20746D66) {
                    //"fmt "
                    foundFormat = true;
                    // The 16 bytes hold format code at 0, channels at 2, sample rate at 4, byte
                    // rate at 8, block align at 12 and bits per sample at 14.
                    bytesRead = reader.getInputStream().read(reader.getHeaderBuffer(), 0, 16);

                    // If chunkSize is greater than 16, there are extra params
                    // we don't understand so ignore them
                    int compressionCode = (int) readLittleEndian(reader.getHeaderBuffer(), 0, 2);

                    // we only know how to handle format code 1
                    if (compressionCode != 1)
                        throw new WavFileException("Compression Code " + compressionCode + " not supported");

                    reader.setChannels((int) readLittleEndian(reader.getHeaderBuffer(), 2, 2));
                    reader.setSampleRate(readLittleEndian(reader.getHeaderBuffer(),4, 4));
                    reader.setByteRate((int) readLittleEndian(reader.getHeaderBuffer(),8, 4));
                    reader.setBlockAlign((int) readLittleEndian(reader.getHeaderBuffer(),12, 2));
                    reader.setValidBits((int) readLittleEndian(reader.getHeaderBuffer(),14, 2));
                    if (reader.getChannels() == 0)
                        throw new WavFileException("Number of channels specified in header is equal to zero");
                    if (reader.getBlockAlign() == 0)
                        throw new WavFileException("Block Align specified in header is equal to zero");
                    if (reader.getValidBits() < 2)
                        throw new WavFileException("Valid Bits specified in header is less than 2");
                    if (reader.getValidBits() > 64)
                        throw new WavFileException("Valid Bits specified in header is greater than 64, " +
                                "this is greater than a long can hold");

                    // This rounds bits up to whole bytes, so 12 bits gives 2 bytes and 24 bits
                    // gives 3 bytes.
                    reader.setBytesPerSample((reader.getValidBits() + 7) / 8);
                    // For example, 16-bit stereo needs a block align of 2 × 2 = 4.
                    if (reader.getBytesPerSample() * reader.getChannels() != reader.getBlockAlign())
                        throw new WavFileException("Block Align does not agree with bytes required for" +
                                " validBits and number of channels");

                    // Account for number of format bytes and then skip over
                    // any extra format bytes
                    long numExtraFormatBytes = chunkSizeWithPad - 16;
                    // Only the bytes past the 16 already read are skipped. For example, a chunk
                    // size of 18 skips 2.
                    if (numExtraFormatBytes > 0) {
                        reader.getInputStream().skip(numExtraFormatBytes);
                    }
                } else if (chunkID == 0x61746164) {
                    // "data"
                    // Check if we've found the format chunk,
                    // If not, throw exception
                    if (!foundFormat)
                        throw new WavFileException("Data chunk found before Format chunk");

                    // Check that chunkSize corresponds with actual number of bytes in the chunk
                    long dataStart = ((FileInputStream) reader.getInputStream()).getChannel().position();
                    if (riffChunkSize != reader.getFile().length() - 8
                            && chunkSize != reader.getFile().length() - dataStart) {
                        // This block runs when the header's sizes were not finalized (the RIFF
                        // size was wrong) and the data size is not the rest of the file after the
                        // data chunk's header. For example, a 1,000,044-byte file with its data at
                        // byte 44 gets a data size of 1,000,000. A return of 0 means the write
                        // failed, and the header's own size is kept.
                        long fileLastModified = reader.getFile().lastModified();
                        int newChunkSize = fixDataChunkSize(reader, dataStart);
                        if (newChunkSize != 0)
                            chunkSize = newChunkSize;
                        reader.getFile().setLastModified(fileLastModified);
                    }

                    // Make sure that the size of the data chunk is a whole number
                    // of sample frames
                    if (chunkSize % reader.getBlockAlign() != 0)
                        throw new WavFileException("Data Chunk size is not multiple of Block Align");

                    // This counts frames, not single samples. For example, 1,000,000 data bytes /
                    // 4 = 250,000 frames.
                    reader.setNumSamples(chunkSize / reader.getBlockAlign());
                    reader.setDataSize((int) chunkSize);
                    // we're finished reading the header. now for some clean up and then audio data
                    break;
                } else {
                    // Unknown chunks are skipped together with their pad byte.
                    reader.getInputStream().skip(chunkSizeWithPad);
                }

            }

        } catch (Exception e) {
            // Errors are only logged. The reader is still returned, holding whatever fields were
            // set before the failure.
            Log.e(AudioFileFactory.class.getName(), e.getMessage(), e);
        }

        // This runs even after a parse failure, so the stream is always closed when it was opened.
        try {
            reader.finishHeader();
            reader.getInputStream().close();
        } catch (Exception e) {
            Log.e(AudioFileFactory.class.getName(), e.getMessage(), e);
        }
        return reader;
    }

    private static int fixDataChunkSize(WavRecording reader, long dataStart) {
        // The method returns 0 when the file could not be written.
        int newChunkSize = 0;

        try {
            //Open up the file and set the size of the chunk
            RandomAccessFile f = new RandomAccessFile(reader.getFile(), "rw");
            newChunkSize = (int) (reader.getFile().length() - dataStart);
            f.seek(dataStart - 4);
            // RandomAccessFile writes big-endian, but WAV sizes are little-endian, so the bytes
            // are reversed. The data size is the 4 bytes before the data, offset 40 in the
            // 44-byte layout.
            f.writeInt(Integer.reverseBytes(newChunkSize));
            f.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return newChunkSize;
    }

    private static void fixWavHeader(WavRecording reader) {

        // setup RandomAccessFile
        try {
            //Open up the file and set the RIFF chunk size; the data chunk's size is set where
            // openWav finds that chunk, since it need not start at byte 36
            RandomAccessFile f = new RandomAccessFile(reader.getFile(), "rw");
            // Offset 4 is the RIFF size field.
            f.seek(4);
            f.writeInt(Integer.reverseBytes((int) (reader.getFile().length() - 8)));
            f.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    // read little endian bytes
    private static long readLittleEndian(byte[] buf, int offset, int numBytes) {
        int lastInd = offset + numBytes - 1;
        // The value is built from the highest byte down. For example, bytes 10 27 give 0x2710 =
        // 10000. At most 8 bytes fit in a long.
        long val = buf[lastInd] & 0xFF;
        for (int i = 0; i < numBytes -1; i++) {
            val = val << 8;
            val += buf[lastInd - 1 - i] & 0xFF;
        }

        return val;
    }

        /**
         * This list must match the branches in open(). An extension listed here but not handled
         * there reaches the final null.
         */
        public static boolean isSupportedAudioFile(File file) {
        return file.getAbsolutePath().endsWith(".wav")
                || file.getAbsolutePath().endsWith(".amr")
                || file.getAbsolutePath().endsWith(".3gp")
                || file.getAbsolutePath().endsWith(".aac")
                || file.getAbsolutePath().endsWith(".mp3")
                || file.getAbsolutePath().endsWith(".mp4")
                || file.getAbsolutePath().endsWith(".m4a");
    }
}

/*
 * Shrinks a video to fit a given size and writes it to an MP4 file. Metadata gives the source
 * size, rotation and duration. From these comes a scale that fits the long side to the long limit
 * and the short side to the short limit. An extractor then feeds a decoder. Each decoded YUV
 * picture is scaled by nearest sample into an H.264 encoder's input image, and drainEncoder writes
 * the encoder output to a MediaMuxer. The muxer starts at the encoder's first format change, and
 * the whole audio track is copied as it is at that moment. A Job holds the shared codec, muxer and
 * flag state, and the finally block releases everything and deletes the output of a failed run.
 */
package tv.ip.myheart.videocompressor;

import android.app.ProgressDialog;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Video compressor: transcodes a video file to an H.264 MP4 that fits a given size (keeping the
 * aspect ratio and the rotation); the audio track is copied as it is. A video that already fits
 * needs no compression.
 */
public class MediaController {
    private static final String TAG = "VideoCompressor";
    private static final String OUTPUT_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Timeout in microseconds for each blocking dequeue in the main loop.
     */
    private static final long TIMEOUT_US = 10000;

    public enum Status {
        SUCCESS,
        FAILED,
        UNNECESSARY
    }

    public static class Result {
        public final Status status;
        public final String message;

        public Result(Status status, String message) {
            this.status = status;
            this.message = message;
        }
    }

    public static volatile MediaController instance;

    /**
     * Transcodes sourcePath into destPath so that the picture fits width x height (either way
     * round). Progress (0-100) goes to the dialog when there is one. An interrupt of the calling
     * thread stops the work and fails.
     */
    public Result convertVideo(ProgressDialog progressDialog, String sourcePath, String destPath, int width, int height) {
        int srcWidth;
        int srcHeight;
        int rotation;
        long durationUs;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(sourcePath);
            srcWidth = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            srcHeight = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // Metadata duration is in milliseconds, so it is multiplied by 1000 to match
            // presentation times. A missing or bad value parses to 0, which turns off progress
            // updates.
            durationUs = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
        } catch (Exception e) {
            return new Result(Status.FAILED, "metadata: " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        // Missing width or height metadata parses to 0 and fails here, before any codec is
        // created.
        if (srcWidth <= 0 || srcHeight <= 0) {
            return new Result(Status.FAILED, "no video size");
        }

        // the limit either way round: the long side against the long side
        int maxLong = Math.max(width, height);
        int maxShort = Math.min(width, height);
        int srcLong = Math.max(srcWidth, srcHeight);
        int srcShort = Math.min(srcWidth, srcHeight);
        // No work is done when either limit is 0 or the source already fits either way round; the
        // caller gets UNNECESSARY and no output file is written.
        if (maxLong <= 0 || maxShort <= 0 || (srcLong <= maxLong && srcShort <= maxShort)) {
            return new Result(Status.UNNECESSARY, null);
        }
        // A single factor keeps the aspect ratio. For a 1080x1920 source and limits 640x360:
        // min(640/1920, 360/1080) = 1/3, giving 360x640, so the portrait output keeps its
        // orientation.
        float scale = Math.min((float) maxLong / srcLong, (float) maxShort / srcShort);
        // Both sides are forced to even numbers, because 4:2:0 chroma is half size in each
        // direction.
        int outWidth = even(Math.round(srcWidth * scale));
        int outHeight = even(Math.round(srcHeight * scale));

        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        Job job = new Job();
        job.sourcePath = sourcePath;
        try {
            extractor.setDataSource(sourcePath);
            int videoTrack = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                // Only the first video track and the first audio track are used; any other tracks
                // are dropped.
                if (videoTrack < 0 && mime.startsWith("video/")) videoTrack = i;
                else if (job.sourceAudioTrack < 0 && mime.startsWith("audio/")) job.sourceAudioTrack = i;
            }
            if (videoTrack < 0) {
                return new Result(Status.FAILED, "no video track");
            }
            MediaFormat inputFormat = extractor.getTrackFormat(videoTrack);
            // A frame rate that is missing, zero or negative falls back to 25.
            int frameRate = inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE) ? inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 25;
            if (frameRate <= 0) frameRate = 25;

            MediaFormat outputFormat = MediaFormat.createVideoFormat(OUTPUT_MIME, outWidth, outHeight);
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            // The bit rate is width x height x frame rate / 8, with a floor of 250000. For
            // example, 640x360 at 25 gives 720000.
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(outWidth * outHeight * frameRate / 8, 250000));
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // An interval of 1 asks for a key frame about every second.
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            job.encoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
            job.encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            job.encoder.start();

            // Asking the decoder for flexible YUV lets getOutputImage hand back pictures that
            // scale can read plane by plane.
            inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inputFormat, null, null, 0);
            decoder.start();

            job.muxer = new MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Rotation is only written as a hint in the container; the pixels are never rotated,
            // so width and height stay in storage order.
            job.muxer.setOrientationHint(rotation);
            if (job.sourceAudioTrack >= 0) {
                // The audio track must be added before the muxer starts, and the video track is
                // added later, in drainEncoder.
                job.audioTrack = job.muxer.addTrack(extractor.getTrackFormat(job.sourceAudioTrack));
            }

            // Only the video track is read through this extractor; audio is read by a separate
            // extractor in copyAudio.
            extractor.selectTrack(videoTrack);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decoderDone = false;
            int lastPercent = -1;
            // job.done only becomes true when drainEncoder sees the encoder's end-of-stream
            // buffer, so the loop runs until the last encoded frame is written.
            while (!job.done) {
                checkCancelled();
                // extractor -> decoder
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(index);
                        int size = extractor.readSampleData(buffer, 0);
                        if (size < 0) {
                            // When the extractor runs out of samples, an empty end-of-stream
                            // buffer goes to the decoder, and no more input is read.
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                            extractor.advance();
                        }
                    }
                }
                // decoder -> scaled copy -> encoder
                if (!decoderDone) {
                    int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (index >= 0) {
                        boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        long pts = info.presentationTimeUs;
                        // An empty output buffer, such as a bare end-of-stream, yields no picture.
                        Image picture = info.size > 0 ? decoder.getOutputImage(index) : null;
                        if (picture != null || end) {
                            int encoderIndex;
                            // While waiting for a free encoder input, the encoder output is
                            // drained, so the encoder can free its buffers instead of both sides
                            // blocking.
                            while ((encoderIndex = job.encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                                checkCancelled();
                                drainEncoder(job);
                            }
                            int flags = end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
                            if (picture != null) {
                                Image target = job.encoder.getInputImage(encoderIndex);
                                scale(picture, target);
                                picture.close();
                                // The queued size is computed from the target dimensions and does
                                // not depend on the plane layout.
                                job.encoder.queueInputBuffer(encoderIndex, 0, frameSize(target), pts, flags);
                            } else {
                                job.encoder.queueInputBuffer(encoderIndex, 0, 0, pts, flags);
                            }
                        }
                        // The decoder buffer is returned only after its picture has been copied
                        // and closed.
                        decoder.releaseOutputBuffer(index, false);
                        decoderDone = end;
                        if (progressDialog != null && durationUs > 0) {
                            // Progress is the share of the duration reached by the current frame.
                            // A pts of 15 s in a 60 s video gives 25, and values are clamped to
                            // 0–100.
                            int percent = (int) Math.min(100, Math.max(0, pts * 100 / durationUs));
                            if (percent != lastPercent) {
                                progressDialog.setProgress(percent);
                                lastPercent = percent;
                            }
                        }
                    }
                }
                // encoder -> muxer
                drainEncoder(job);
            }
            if (progressDialog != null) {
                progressDialog.setProgress(100);
            }
            return new Result(Status.SUCCESS, null);
        } catch (Exception e) {
            Log.e(TAG, "convertVideo: " + e);
            // Any failure, including a cancel through checkCancelled, marks the job so that the
            // finally block deletes the partial output.
            job.failed = true;
            return new Result(Status.FAILED, e.getMessage());
        } finally {
            // Codecs and the extractor are released on every path. The muxer is stopped only if it
            // was started, since a muxer that never got its video track was never started.
            release(decoder);
            release(job.encoder);
            extractor.release();
            if (job.muxer != null) {
                try {
                    if (job.started) job.muxer.stop();
                    job.muxer.release();
                } catch (Exception e) {
                    Log.e(TAG, "muxer: " + e);
                }
            }
            if (job.failed) {
                new File(destPath).delete();
            }
        }
    }

    /** The state of one conversion. */
    private static class Job {
        String sourcePath;
        MediaCodec encoder;
        MediaMuxer muxer;
        int sourceAudioTrack = -1;
        int audioTrack = -1;
        /**
         * Set once the encoder reports its output format, and used for every video sample written.
         */
        int videoTrack = -1;
        boolean started, done, failed;
        /**
         * Reused by drainEncoder, separate from the decoder's BufferInfo in the main loop.
         */
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    }

    private static void checkCancelled() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            // Throwing here takes convertVideo into its failure path, which deletes the output
            // file.
            throw new InterruptedException("cancelled");
        }
    }

    /**
     * Writes what the encoder has ready to the muxer. The muxer starts at the encoder's output
     * format, and the source's audio (copied as it is) goes in then.
     */
    private static void drainEncoder(Job job) {
        MediaCodec.BufferInfo info = job.info;
        while (!job.done) {
            // A zero timeout makes this non-blocking; any negative index other than a format
            // change ends the drain until the next call.
            int index = job.encoder.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                job.videoTrack = job.muxer.addTrack(job.encoder.getOutputFormat());
                // The muxer can only start once the encoder's real output format, including its
                // codec config, is known.
                job.muxer.start();
                job.started = true;
                if (job.audioTrack >= 0) {
                    // All audio samples are written in one pass at start, before any video sample.
                    copyAudio(job);
                }
            } else if (index >= 0) {
                ByteBuffer data = job.encoder.getOutputBuffer(index);
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Codec config buffers are skipped because that data already arrived with the
                // output format. Samples that appear before the muxer starts are dropped.
                if (!config && info.size > 0 && job.started && data != null) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    job.muxer.writeSampleData(job.videoTrack, data, info);
                }
                job.encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // The encoder's end-of-stream flag is the only thing that ends both this loop
                    // and the main loop.
                    job.done = true;
                }
            } else {
                return;
            }
        }
    }

    /** Copies the source's audio samples, as they are, to the started muxer. */
    private static void copyAudio(Job job) {
        MediaExtractor audio = new MediaExtractor();
        try {
            audio.setDataSource(job.sourcePath);
            audio.selectTrack(job.sourceAudioTrack);
            MediaFormat format = audio.getTrackFormat(job.sourceAudioTrack);
            // Without a max-input-size hint, 256 KiB is assumed to be enough for one audio sample.
            int capacity = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 256 * 1024;
            ByteBuffer buffer = ByteBuffer.allocate(capacity);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                int size = audio.readSampleData(buffer, 0);
                if (size < 0) break;
                info.set(0, size, audio.getSampleTime(),
                        (audio.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                job.muxer.writeSampleData(job.audioTrack, buffer, info);
                audio.advance();
            }
        } catch (Exception e) {
            Log.e(TAG, "audio copy: " + e);
            // The exception is rethrown so that a failed audio copy fails the whole conversion
            // rather than giving a file without sound.
            throw new IllegalStateException("audio copy: " + e.getMessage(), e);
        } finally {
            audio.release();
        }
    }

    /** Nearest-sample scaling of a YUV 4:2:0 picture into another, whatever the plane layouts. */
    private static void scale(Image source, Image target) {
        Image.Plane[] in = source.getPlanes();
        Image.Plane[] out = target.getPlanes();
        // Only the crop rectangle is sampled, so decoder padding never shows up in the output.
        int inWidth = source.getCropRect() != null ? source.getCropRect().width() : source.getWidth();
        int inHeight = source.getCropRect() != null ? source.getCropRect().height() : source.getHeight();
        int inLeft = source.getCropRect() != null ? source.getCropRect().left : 0;
        int inTop = source.getCropRect() != null ? source.getCropRect().top : 0;
        for (int p = 0; p < 3 && p < in.length && p < out.length; p++) {
            // Plane 0 is luma at full size; planes 1 and 2 are chroma at half width and half
            // height.
            int div = p == 0 ? 1 : 2;
            int outWidth = target.getWidth() / div;
            int outHeight = target.getHeight() / div;
            int srcWidth = inWidth / div;
            int srcHeight = inHeight / div;
            ByteBuffer src = in[p].getBuffer();
            ByteBuffer dst = out[p].getBuffer();
            int srcRow = in[p].getRowStride();
            int srcPixel = in[p].getPixelStride();
            int dstRow = out[p].getRowStride();
            int dstPixel = out[p].getPixelStride();
            int left = inLeft / div;
            int top = inTop / div;
            for (int y = 0; y < outHeight; y++) {
                // Each output row maps to a source row by proportion. With 1080 source rows and
                // 640 output rows, row 320 reads row 540 plus the top offset, and the long cast
                // keeps the product from overflowing.
                int sy = top + (int) ((long) y * srcHeight / outHeight);
                for (int x = 0; x < outWidth; x++) {
                    int sx = left + (int) ((long) x * srcWidth / outWidth);
                    int from = sy * srcRow + sx * srcPixel;
                    int to = y * dstRow + x * dstPixel;
                    // Positions past either buffer's limit are skipped, so planes of unexpected
                    // size leave gaps rather than throwing.
                    if (from < src.limit() && to < dst.limit()) {
                        dst.put(to, src.get(from));
                    }
                }
            }
        }
    }

    private static int frameSize(Image image) {
        // YUV_420_888 is 12 bits per pixel, so a 640x360 frame is 640 x 360 x 12 / 8 = 345600
        // bytes.
        return image.getWidth() * image.getHeight() * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8;
    }

    private static void release(MediaCodec codec) {
        if (codec == null) return;
        try {
            // stop may throw on a codec that never started, so errors are ignored and release
            // still runs.
            codec.stop();
        } catch (Exception ignored) {
        }
        codec.release();
    }

    private static int even(int value) {
        // Clearing the low bit rounds down to even, so 359 becomes 358, and the result is at least
        // 2, so 1 or 0 becomes 2.
        return Math.max(2, value & ~1);
    }

    private static int parseInt(String value) {
        // A missing or non-numeric metadata value becomes 0 instead of throwing.
        if (value == null) return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

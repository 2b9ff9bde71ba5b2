/*
 * Drives the platform MediaCodec and MediaCodecList classes through reflection. The first init
 * call resolves the classes, methods and BufferInfo fields into static handles shared by every
 * instance; each instance keeps its own codec object and BufferInfo. A codec comes from
 * createByCodecName or createDecoderByType, is configured with a MediaFormatWrapper, then started.
 * Input buffers are dequeued, filled and queued. Output buffers are dequeued, which fills the
 * public offset and size, read through getOutputBuffers, and released. Finally the codec is
 * stopped and released. Failures are swallowed and a default is returned, except an
 * IllegalStateException from the dequeue and queue calls, which is rethrown.
 */
package com.teldetor.mobile;

import android.view.Surface;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class MediaCodecWrapper {
    // mMediaCodec must be created
    private static Class<?> sBufferInfoClass = null;
    private static Method sStartMethod = null;
    private static Method sStopMethod = null;
    private static Method sReleaseMethod = null;
    private static Method sConfigureMethod = null;
    private static Method sCreateByCodecNameMethod = null;
    private static Method sCreateDecoderByTypeMethod = null;
    private static Method sGetInputBuffersMethod = null;
    private static Method sGetOutputBuffersMethod = null;
    private static Method sDequeueInputBufferMethod = null;
    private static Method sDequeueOutputBufferMethod = null;
    private static Method sQueueInputBufferMethod = null;
    private static Method sReleaseOutputBufferMethod = null;
    private static Method sGetCodecCountMethod = null;
    private static Method sGetCodecInfoAtMethod = null;

    /**
     * Read from the instance BufferInfo after each dequeueOutputBuffer call to fill the public
     * offset and size.
     */
    private static Field sOffsetField = null;
    private static Field sSizeField = null;

    /**
     * These four values match the platform MediaCodec constants of the same names, so return
     * values can be compared with them directly; the INFO codes are negative, so they never
     * collide with a buffer index, which is zero or more.
     */
    public static final int CONFIGURE_FLAG_ENCODE = 1;
    public static final int INFO_TRY_AGAIN_LATER = -1;
    public static final int INFO_OUTPUT_FORMAT_CHANGED = -2;
    public static final int INFO_OUTPUT_BUFFERS_CHANGED = -3;

    /**
     * Per-instance BufferInfo that the codec fills on each dequeueOutputBuffer call; it is reused
     * between calls, not recreated.
     */
    private Object mBufferInfo = null;
    /**
     * Platform codec object; null until a create method succeeds, and null again after a
     * successful release.
     */
    private Object mMediaCodec = null;

    private static boolean sInitialized = false;
    /**
     * Copied from mBufferInfo after every dequeueOutputBuffer invocation that does not throw,
     * whatever index it returned; they keep their previous values when the call is skipped or
     * fails.
     */
    public int offset = 0;
    public int size = 0;

    public MediaCodecWrapper() {
        init();
    }

    /**
     * Public and callable again: the static lookups run only once per process, but every call
     * replaces mBufferInfo with a new BufferInfo.
     */
    public void init() {
        // find supported classes
        if (!sInitialized) {
            // The MediaCodec and MediaCodecList class objects are needed only while resolving
            // methods, so they stay local.
            Class<?> mediaCodecClass = null;
            Class<?> mediaCodecListClass = null;
            try {
                mediaCodecClass = Class.forName("android.media.MediaCodec");
            } catch (ClassNotFoundException e) {
                Log.e("Unable to find MediaCodec class");
            }

            try {
                mediaCodecListClass = Class.forName("android.media.MediaCodecList");
            } catch (ClassNotFoundException e) {
                Log.e("Unable to find MediaCodecList class");
            }

            try {
                sBufferInfoClass = Class.forName("android.media.MediaCodec$BufferInfo");
            } catch (ClassNotFoundException e) {
                Log.e("Unable to find MediaCodec.BufferInfo class");
            }
            if (sBufferInfoClass != null) {
                try {
                    sOffsetField = sBufferInfoClass.getDeclaredField("offset");
                    sSizeField = sBufferInfoClass.getDeclaredField("size");
                } catch (NoSuchFieldException e) {
                    Log.e("Unable to find BufferInfo fields");
                }
            }

            // MediaCrypto and MediaFormat are looked up only to form the parameter list of
            // configure.
            Class<?> mediaCryptoClass = null;
            Class<?> mediaFormatClass = null;
            try {
                mediaCryptoClass = Class.forName("android.media.MediaCrypto");
            } catch (ClassNotFoundException e) {
                Log.e("Can't find MediaCrypto class");
            }
            try {
                mediaFormatClass = Class.forName("android.media.MediaFormat");
            } catch (ClassNotFoundException e) {
                Log.e("Can't find MediaFormat class");
            }

            if (mediaCodecClass != null) {
                try {
                    sStartMethod = mediaCodecClass.getMethod("start");
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodec start not found");
                }
                try {
                    sStopMethod = mediaCodecClass.getMethod("stop");
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodec stop not found");
                }
                try {
                    sReleaseMethod = mediaCodecClass.getMethod("release");
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodec release not found");
                }
                try {
                    // configure is resolved by its exact four-parameter signature (format,
                    // surface, crypto, flags), which configureDecoder and configureEncoder both
                    // call.
                    sConfigureMethod = mediaCodecClass.getMethod("configure", mediaFormatClass, Surface.class, mediaCryptoClass, int.class);
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodec configure not found");
                }
                try {
                    // Both create methods are static factories, so they are later invoked with a
                    // null receiver.
                    sCreateByCodecNameMethod = mediaCodecClass.getMethod("createByCodecName", String.class);
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodec createCodecByName not found");
                }
                try {
                    sCreateDecoderByTypeMethod = mediaCodecClass.getMethod("createDecoderByType", String.class);
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodec createDecoderByType not found");
                }
                try {
                    sGetInputBuffersMethod = mediaCodecClass.getMethod("getInputBuffers");
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodec getInputBuffers not found");
                }
                try {
                    sGetOutputBuffersMethod = mediaCodecClass.getMethod("getOutputBuffers");
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodec getOutputBuffers not found");
                }
                try {
                    sDequeueInputBufferMethod = mediaCodecClass.getMethod("dequeueInputBuffer", long.class);
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodec dequeueInputBuffer not found");
                }
                try {
                    // The BufferInfo class is part of this signature, which is why it is resolved
                    // above, before this lookup.
                    sDequeueOutputBufferMethod = mediaCodecClass.getMethod("dequeueOutputBuffer", sBufferInfoClass, long.class);
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodec dequeueOutputBuffer not found");
                }
                try {
                    // Parameters are index, offset, size, presentation time in microseconds and
                    // flags, in the same order that queueInputBuffer passes them.
                    sQueueInputBufferMethod = mediaCodecClass.getMethod("queueInputBuffer", int.class, int.class, int.class, long.class, int.class);
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodec queueInputBuffer not found");
                }
                try {
                    sReleaseOutputBufferMethod = mediaCodecClass.getMethod("releaseOutputBuffer", int.class, boolean.class);
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodec releaseOutputBuffer not found");
                }
            }
            if (mediaCodecListClass != null) {
                try {
                    sGetCodecCountMethod = mediaCodecListClass.getMethod("getCodecCount");
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodecList getCodecCount not found");
                }
                try {
                    sGetCodecInfoAtMethod = mediaCodecListClass.getMethod("getCodecInfoAt", int.class);
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodecList getCodecInfoAt not found");
                }
            }

            // Set even when lookups failed, so missing handles stay null and are not retried.
            sInitialized = true;
        }

        if (sBufferInfoClass != null) {
            try {
                // Uses BufferInfo's public no-argument constructor; if this fails, mBufferInfo
                // keeps its previous value (null on first construction), and then
                // dequeueOutputBuffer returns INFO_TRY_AGAIN_LATER without calling the codec.
                mBufferInfo = sBufferInfoClass.newInstance();
            } catch (Exception e) {
                Log.e("Unknown exception when calling constructor of Buffer.Info");
                Log.c(e);
            }
        }
    }

    public final void start() {
        // Does nothing when there is no codec or start was not found; errors are not reported to
        // the caller.
        if (sStartMethod != null && mMediaCodec != null) {
            try {
                sStartMethod.invoke(mMediaCodec);
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling start");
                Log.c(e);
            }
        }
    }

    public final void stop() {
        if (sStopMethod != null && mMediaCodec != null) {
            try {
                sStopMethod.invoke(mMediaCodec);
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling stop");
                Log.c(e);
            }
        }
    }

    public final void release() {
        if (sReleaseMethod != null && mMediaCodec != null) {
            try {
                sReleaseMethod.invoke(mMediaCodec);
                // Cleared only after release returns normally, so isCreated turns false and every
                // instance method becomes a no-op; if release throws, the reference is kept.
                mMediaCodec = null;
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling release");
                Log.c(e);
            }
        }
    }

    public final boolean createByCodecName(String codecName) {
        boolean created = false;
        if (sCreateByCodecNameMethod != null) {
            try {
                // Static factory, hence the null receiver; created becomes true only if invoke
                // returns without throwing, and the new codec replaces whatever mMediaCodec held.
                mMediaCodec = sCreateByCodecNameMethod.invoke(null, codecName);
                created = true;
                Log.i("Create codec by name " + codecName);
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling createByCodecName " + codecName);
                Log.c(e);
            }
        }

        return created;
    }

    public final boolean createDecoderByType(String type) {
        boolean created = false;
        if (sCreateDecoderByTypeMethod != null) {
            try {
                // Same contract as createByCodecName, but the platform picks a decoder for the
                // given MIME type.
                mMediaCodec = sCreateDecoderByTypeMethod.invoke(null, type);
                created = true;
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling createDecoderByType " + type);
                Log.c(e);
            }
        }

        return created;
    }

    public boolean configureDecoder(final MediaFormatWrapper format, Surface surface) {
        boolean configured = false;
        if (sConfigureMethod != null && mMediaCodec != null) {
            try {
                // Null crypto and flag 0 configure decoding; with a Surface, decoded frames go to
                // it when releaseOutputBuffer is called with render true, while a null surface
                // leaves the output in ByteBuffers.
                sConfigureMethod.invoke(mMediaCodec, format.getNativeObject(), surface, null, 0);
                configured = true;
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling configure " + format);
                Log.c(e);
            }
        }

        return configured;
    }

    public boolean configureEncoder(final MediaFormatWrapper format) {
        boolean configured = false;
        if (sConfigureMethod != null && mMediaCodec != null) {
            try {
                // No surface and no crypto, with CONFIGURE_FLAG_ENCODE (1) selecting encoder mode;
                // encoded data is then read from the output ByteBuffers.
                sConfigureMethod.invoke(mMediaCodec, format.getNativeObject(), null, null, CONFIGURE_FLAG_ENCODE);
                configured = true;
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling configure " + format);
                Log.c(e);
            }
        }

        return configured;
    }

    /**
     * The returned array is indexed by the values that dequeueInputBuffer returns; it is null when
     * unavailable.
     */
    public ByteBuffer[] getInputBuffers() {
        ByteBuffer[] buffers = null;
        if (sGetInputBuffersMethod != null && mMediaCodec != null) {
            try {
                buffers = (ByteBuffer[])sGetInputBuffersMethod.invoke(mMediaCodec);
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling getInputBuffers");
                Log.c(e);
            }
        }

        return buffers;
    }

    public ByteBuffer[] getOutputBuffers() {
        ByteBuffer[] buffers = null;
        if (sGetOutputBuffersMethod != null && mMediaCodec != null) {
            try {
                buffers = (ByteBuffer[])sGetOutputBuffersMethod.invoke(mMediaCodec);
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling getOutputBuffers");
                Log.c(e);
            }
        }

        return buffers;
    }

    public final int dequeueInputBuffer(long timeoutUs) {
        // Starting at INFO_TRY_AGAIN_LATER makes a missing method or codec look like a timeout to
        // the caller, rather than like a valid index.
        int index = INFO_TRY_AGAIN_LATER;
        if (sDequeueInputBufferMethod != null && mMediaCodec != null) {
            try {
                // invoke boxes the result and the Integer cast unboxes it. Per the platform
                // method, a timeout of 0 returns at once and a negative one waits without limit.
                index = (Integer)sDequeueInputBufferMethod.invoke(mMediaCodec, timeoutUs);
            } catch (InvocationTargetException e) {
                // An IllegalStateException from the codec, such as one from a call in the wrong
                // state, is unwrapped and rethrown so callers can react to it; any other cause is
                // swallowed and the default index is returned.
                if (e.getCause() instanceof IllegalStateException)
                    throw (IllegalStateException)e.getCause();
                else
                    Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling dequeueInputBuffer");
                Log.c(e);
            }
        }

        return index;
    }

    public final int dequeueOutputBuffer(long timeoutUs) {
        int index = INFO_TRY_AGAIN_LATER;
        // Also needs mBufferInfo, since the codec writes the buffer's offset and size into it.
        if (sDequeueOutputBufferMethod != null && mMediaCodec != null && mBufferInfo != null) {
            try {
                index = (Integer)sDequeueOutputBufferMethod.invoke(mMediaCodec, mBufferInfo, timeoutUs);

                // Example: a return of 2 with offset 0 and size 1500 means bytes 0 to 1499 of
                // getOutputBuffers()[2] hold data, after which releaseOutputBuffer(2, false) hands
                // the buffer back. If the field lookups failed, the NullPointerException is caught
                // and the index already assigned is still returned.
                offset = sOffsetField.getInt(mBufferInfo);
                size = sSizeField.getInt(mBufferInfo);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof IllegalStateException)
                    throw (IllegalStateException)e.getCause();
                else
                    Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling dequeueOutputBuffer");
                Log.c(e);
            }
        }

        return index;
    }

    /**
     * The offset and size parameters shadow the public fields of the same names; they go only to
     * the codec and leave this.offset and this.size unchanged.
     */
    public final void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        if (sQueueInputBufferMethod != null && mMediaCodec != null) {
            try {
                sQueueInputBufferMethod.invoke(mMediaCodec, index, offset, size, presentationTimeUs, flags);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof IllegalStateException)
                    throw (IllegalStateException)e.getCause();
                else
                    Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling queueInputBuffer");
                Log.c(e);
            }
        }
    }

    public final void releaseOutputBuffer(int index, boolean render) {
        if (sReleaseOutputBufferMethod != null && mMediaCodec != null) {
            try {
                // Unlike in the dequeue and queue calls, an IllegalStateException here is
                // swallowed, not rethrown.
                sReleaseOutputBufferMethod.invoke(mMediaCodec, index, render);
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling releaseOutputBuffer");
                Log.c(e);
            }
        }
    }

    public final int getCodecCount() {
        // -1 means the count could not be read, which is distinct from a real count of 0; a loop
        // from 0 up to the count then runs no times.
        int codecCount = -1;
        if (sGetCodecCountMethod != null) {
            try {
                // MediaCodecList.getCodecCount is static, so the receiver is null; this method and
                // getCodecInfoAt do not use mMediaCodec and work before any codec is created.
                codecCount = (int)sGetCodecCountMethod.invoke(null);
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling getCodecCount");
                Log.c(e);
            }
        }

        return codecCount;
    }

    public final MediaCodecInfoWrapper getCodecInfoAt(int index) {
        MediaCodecInfoWrapper codec = null;
        if (sGetCodecInfoAtMethod != null) {
            try {
                Object codecInfo = sGetCodecInfoAtMethod.invoke(null, index);
                // The wrapper is built even if invoke returned null, and its accessors then return
                // their defaults; its constructor also triggers the MediaCodecInfoWrapper lookups
                // on first use.
                codec = new MediaCodecInfoWrapper(codecInfo);
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling getCodecInfoAt");
                Log.c(e);
            }
        }

        return codec;
    }

    public boolean isCreated() {
        // True between a successful create call and a successful release.
        return mMediaCodec != null;
    }
}

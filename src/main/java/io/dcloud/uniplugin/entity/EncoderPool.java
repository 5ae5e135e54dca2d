/*
 * Returns used frame entities to a thread-safe pool of at most four, clearing their data,
 * watermark and flag first so a reused entity starts empty and not valid.
 */
package io.dcloud.uniplugin.entity;

import androidx.core.util.Pools;

/**
 * 已编码帧的回收池
 */
public class EncoderPool {
    private final Pools.Pool<EncoderEntity> pool = new Pools.SynchronizedPool<>(4);

    public void release(EncoderEntity encoderEntity) {
        encoderEntity.data = null;
        encoderEntity.waterMark = null;
        encoderEntity.valid = false;
        pool.release(encoderEntity);
    }
}

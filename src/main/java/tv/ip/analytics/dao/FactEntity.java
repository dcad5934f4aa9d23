/*
 * Holds one fact row as immutable fields and compares rows by value. The full constructor mirrors
 * a stored row, and findByModels builds entities with it. The shorter constructor makes a
 * zero-valued row whose finishAt comes from a bucket interval.
 */
package tv.ip.analytics.dao;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class FactEntity {
    /**
     * A TreeMap keeps the keys sorted, matching the key order of the stored JSON.
     */
    public final TreeMap<String, String> dimensions;
    public final String metricName;
    public final double metricValue;
    public final long seq;
    public final long modelId;
    public final long finishAt;
    public final long createAt;
    public final long lastUpdate;

    public FactEntity(TreeMap<String, String> dimensions, String metricName, double metricValue, long seq,
            long modelId, long finishAt, long createAt, long lastUpdate) {
        this.dimensions = dimensions;
        this.metricName = metricName;
        this.metricValue = metricValue;
        this.seq = seq;
        this.modelId = modelId;
        this.finishAt = finishAt;
        this.createAt = createAt;
        this.lastUpdate = lastUpdate;
    }

    /**
     * A zero-valued template row for a model, created at createAt and closing at the end of the
     * model's bucket interval (or at createAt when the model has none). The insert assigns seq.
     */
    public FactEntity(String metricName, long modelId, Map<String, String> dimensions, long bucketInterval,
            long createAt) {
        // finishAt is the end of the bucket that holds createAt. With createAt 125 and interval
        // 60, 125/60 is 2, giving 120 + 60 = 180. createAt 120 also gives 180, so a time on a
        // boundary starts the next bucket. The TreeMap copy keeps later changes to the caller's
        // map out of the entity.
        this(new TreeMap<>(dimensions), metricName, 0.0, 0L, modelId,
                bucketInterval > 0L ? (createAt / bucketInterval) * bucketInterval + bucketInterval : createAt,
                createAt, createAt);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FactEntity)) {
            return false;
        }
        FactEntity other = (FactEntity) o;
        if (!Objects.equals(dimensions, other.dimensions)) {
            return false;
        }
        if (!Objects.equals(metricName, other.metricName)) {
            return false;
        }
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, in line with
        // Double.hashCode.
        if (Double.compare(metricValue, other.metricValue) != 0) {
            return false;
        }
        if (seq != other.seq) {
            return false;
        }
        if (modelId != other.modelId) {
            return false;
        }
        if (finishAt != other.finishAt) {
            return false;
        }
        if (createAt != other.createAt) {
            return false;
        }
        return lastUpdate == other.lastUpdate;
    }

    @Override
    public int hashCode() {
        // Combines the same eight fields that equals compares, multiplying by 31 at each step, so
        // equal entities hash alike.
        int result = dimensions.hashCode() * 31;
        return ((((((metricName.hashCode() + result) * 31 + Double.hashCode(metricValue)) * 31 + Long.hashCode(seq))
                * 31 + Long.hashCode(modelId)) * 31 + Long.hashCode(finishAt)) * 31 + Long.hashCode(createAt)) * 31
                + Long.hashCode(lastUpdate);
    }

    @Override
    public String toString() {
        return new StringBuilder("FactEntity(dimensions=").append(dimensions).append(", metricName=").append(metricName)
                .append(", metricValue=").append(metricValue).append(", seq=").append(seq).append(", modelId=")
                .append(modelId).append(", finishAt=").append(finishAt).append(", createAt=").append(createAt)
                .append(", lastUpdate=").append(lastUpdate).append(')').toString();
    }
}

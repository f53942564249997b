package dalneNia.bangladesh.playback;

import android.content.ComponentName;

import java.math.BigDecimal;

/**
 * Hold a component name, a time and a weight.
 */
public final class ActivityTimeWeight {
    public final ComponentName component;

    public final long time;

    public final float weight;

    /**
     * Constructor.
     *
     * @param component ComponentName
     * @param time      long time
     * @param weight    float weight
     */
    public ActivityTimeWeight(ComponentName component, long time, float weight) {
        this.component = component;
        this.time      = time;
        this.weight    = weight;
    }

    /**
     * Constructor.
     *
     * @param component String flattened component name
     * @param time      long time
     * @param weight    float weight
     */
    public ActivityTimeWeight(String component, long time, float weight) {
        // unflattenFromString returns null for a string it cannot parse, so component may be null.
        // equals, hashCode and toString all allow for that.
        this(ComponentName.unflattenFromString(component), time, weight);
    }

    /**
     * Check if this object is equal to another.
     * @param other Object other
     * @return boolean result
     */
    @Override
    public final boolean equals(Object other) {
        boolean result = true;

        if (this == other) {
            result = true;
        } else if (other == null) {
            result = false;
        } else if (getClass() != other.getClass()) {
            result = false;
        } else {
            ActivityTimeWeight that = (ActivityTimeWeight) other;

            if (this.component == null) {
                if (that.component != null) {
                    result = false;
                }
            } else if (!this.component.equals(that.component)) {
                result = false;
            }
    
            if (this.time != that.time) {
                result = false;
            } else if (Float.floatToIntBits(this.weight) != Float.floatToIntBits(that.weight)) {
                result = false;
            }
        }
        
        return result;
    }

    /**
     * Hash code.
     * @return hash code
     */
    @Override
    public final int hashCode() {
        int prime  = 31;
        int result = 1;

        result = prime * result + ((this.component == null) ? 0 : this.component.hashCode());
        // Folds the high 32 bits into the low ones. For example, time 1L<<32 contributes 1 instead
        // of 0.
        result = prime * result + (int) (this.time ^ (this.time >>> 32));
        result = prime * result + Float.floatToIntBits(this.weight);
        return result;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("[");
        builder.append("; activity:").append(this.component);
        builder.append("; time:").append(this.time);
        // new BigDecimal(float) prints the exact binary value, so 0.1f shows as
        // 0.100000001490116119384765625.
        builder.append("; weight:").append(new BigDecimal(this.weight));
        builder.append("]");
        return builder.toString();
    }
}

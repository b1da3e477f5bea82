package com.welvitro.util;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A value object: two instances of the same class are equal when all their fields are.
 */
public abstract class DeepObject {
    @Override
    public boolean equals(Object other) {
        // The class check keeps a subclass instance unequal to one of its parent class, even with
        // the same field values.
        return other != null && other.getClass() == getClass() && EqualsBuilder.reflectionEquals(this, other);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects hash alike.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}

package com.welvitro.ccollab.datamodel.client;

/**
 * Whether a participant has signed off a review with an electronic signature.
 */
public enum SignatureStatus {
    UNSIGNED("Not signed") {
        @Override
        public <T> T accept(ISignatureStatusVisitor<T> visitor) {
            return visitor.visitUnsigned();
        }
    },
    SIGNED("Signed") {
        @Override
        public <T> T accept(ISignatureStatusVisitor<T> visitor) {
            return visitor.visitSigned();
        }
    },
    DECLINED("Declined to sign") {
        @Override
        public <T> T accept(ISignatureStatusVisitor<T> visitor) {
            return visitor.visitDeclined();
        }
    };

    /**
     * The display name is only shown to users; code should compare the constants instead.
     */
    private final String displayName;

    SignatureStatus(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the status as shown next to the participant's name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Calls the visitor method that matches this constant.
     */
    public abstract <T> T accept(ISignatureStatusVisitor<T> visitor);

    /**
     * One method per signature status.
     */
    public interface ISignatureStatusVisitor<T> {
        /**
         * A visitor must handle all three statuses.
         */
        T visitUnsigned();

        T visitSigned();

        T visitDeclined();
    }
}

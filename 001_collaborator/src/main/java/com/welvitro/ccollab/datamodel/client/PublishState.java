package com.welvitro.ccollab.datamodel.client;

/**
 * Whether a comment still stands or has been redacted by its author.
 */
public enum PublishState {
    /**
     * Each constant dispatches to its own visitor method, so adding a state forces every visitor
     * to handle it.
     */
    SENT {
        @Override
        public <T> T accept(IPublishStateVisitor<T> visitor) {
            return visitor.visitSent();
        }
    },
    REDACTED {
        @Override
        public <T> T accept(IPublishStateVisitor<T> visitor) {
            return visitor.visitRedacted();
        }
    };

    /**
     * Calls the visitor method that matches this constant.
     */
    public abstract <T> T accept(IPublishStateVisitor<T> visitor);

    /**
     * One method per publish state.
     */
    public interface IPublishStateVisitor<T> {
        T visitSent();

        T visitRedacted();
    }
}

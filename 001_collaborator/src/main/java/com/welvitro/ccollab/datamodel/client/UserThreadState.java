package com.welvitro.ccollab.datamodel.client;

/**
 * Where a conversation stands for one participant: no comment yet, chatting, accepted, or the
 * state of the defect it holds.
 */
public enum UserThreadState {
    NO_COMMENT {
        @Override
        public <T> T accept(IUserThreadStateVisitor<T> visitor) {
            return visitor.visitNoComment();
        }
    },
    CHATTING {
        @Override
        public <T> T accept(IUserThreadStateVisitor<T> visitor) {
            return visitor.visitChatting();
        }
    },
    ACCEPTED {
        @Override
        public <T> T accept(IUserThreadStateVisitor<T> visitor) {
            return visitor.visitAccepted();
        }
    },
    /**
     * The four DEFECT_ states are the per-participant states of a conversation that holds a
     * defect.
     */
    DEFECT_OPEN {
        @Override
        public <T> T accept(IUserThreadStateVisitor<T> visitor) {
            return visitor.visitDefectOpen();
        }
    },
    DEFECT_FIXED {
        @Override
        public <T> T accept(IUserThreadStateVisitor<T> visitor) {
            return visitor.visitDefectFixed();
        }
    },
    DEFECT_REJECT {
        @Override
        public <T> T accept(IUserThreadStateVisitor<T> visitor) {
            return visitor.visitDefectReject();
        }
    },
    DEFECT_EXTERNALIZED {
        @Override
        public <T> T accept(IUserThreadStateVisitor<T> visitor) {
            return visitor.visitDefectExternalized();
        }
    };

    /**
     * Calls the visitor method that matches this constant.
     */
    public abstract <T> T accept(IUserThreadStateVisitor<T> visitor);

    /**
     * One method per thread state, so every state is covered.
     */
    public interface IUserThreadStateVisitor<T> {
        /**
         * Adding a constant means adding a method here, which breaks every visitor until it
         * handles the new state.
         */
        T visitNoComment();

        T visitChatting();

        T visitAccepted();

        T visitDefectOpen();

        T visitDefectFixed();

        T visitDefectReject();

        T visitDefectExternalized();
    }
}

package com.welvitro.ccollab.datamodel.client;

/**
 * Where a defect stands: open, fixed, rejected, or tracked in an external system.
 */
public enum DefectState {
    /**
     * Adding a constant means adding a visitor method, so every visitor must handle the new state
     * before it compiles.
     */
    OPEN {
        @Override
        public <T> T accept(IDefectStateVisitor<T> visitor) {
            return visitor.visitOpen();
        }
    },
    FIXED {
        @Override
        public <T> T accept(IDefectStateVisitor<T> visitor) {
            return visitor.visitFixed();
        }
    },
    /**
     * Dispatches to visitReject; the constant and method names must stay paired.
     */
    REJECT {
        @Override
        public <T> T accept(IDefectStateVisitor<T> visitor) {
            return visitor.visitReject();
        }
    },
    EXTERNAL {
        @Override
        public <T> T accept(IDefectStateVisitor<T> visitor) {
            return visitor.visitExternal();
        }
    };

    /**
     * Calls the visitor method that matches this constant.
     */
    public abstract <T> T accept(IDefectStateVisitor<T> visitor);

    /**
     * One method per defect state.
     */
    public interface IDefectStateVisitor<T> {
        T visitOpen();

        T visitFixed();

        T visitReject();

        T visitExternal();
    }
}

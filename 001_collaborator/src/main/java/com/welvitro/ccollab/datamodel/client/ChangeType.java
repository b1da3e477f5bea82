/*
 * Names fifteen kinds of change a changelist file can have, and lets callers branch on them
 * through a visitor whose result type they choose, with each constant sending accept to its own
 * visitor method.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * What happened to a file in a changelist of the review materials.
 */
public enum ChangeType {
    /**
     * Each override makes exactly one call to its own visitor method and does nothing else; a new
     * constant needs both such an override and a new visitor method, or the code will not compile.
     */
    ADDED {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitAdded();
        }
    },
    BRANCHED {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitBranched();
        }
    },
    DELETED {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitDeleted();
        }
    },
    EXCLUDED {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitExcluded();
        }
    },
    INTEGRATED {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitIntegrated();
        }
    },
    MODIFIED {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitModified();
        }
    },
    REVIEWED {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitReviewed();
        }
    },
    UPLOADED {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitUploaded();
        }
    },
    UNKNOWN {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitUnknown();
        }
    },
    /**
     * Declaration order fixes ordinal() and the natural ordering of the constants, so inserting
     * one among the others moves every later constant in sorted collections and in comparisons.
     */
    REVERTED {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitReverted();
        }
    },
    /**
     * Directory kinds are constants of their own with their own visitor methods, so a visitor can
     * treat ADDED_DIRECTORY differently from ADDED.
     */
    ADDED_DIRECTORY {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitAddedDirectory();
        }
    },
    EXCLUDED_DIRECTORY {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitExcludedDirectory();
        }
    },
    INCLUDED {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitIncluded();
        }
    },
    INCLUDED_DIRECTORY {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitIncludedDirectory();
        }
    },
    INCLUDED_DIRECTORY_ONLY {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitIncludedDirectoryOnly();
        }
    };

    /**
     * Calls the visitor method that matches this constant.
     */
    public abstract <T> T accept(IChangeTypeVisitor<T> visitor);

    /**
     * One method per change type, so a switch over the types cannot miss one.
     */
    public interface IChangeTypeVisitor<T> {
        /**
         * Visitor methods take no arguments, so a visitor that needs the file or other context
         * must keep it in its own fields; whatever a method returns becomes the result of accept.
         */
        T visitAdded();

        T visitBranched();

        T visitDeleted();

        T visitExcluded();

        T visitIntegrated();

        T visitModified();

        T visitReviewed();

        T visitUploaded();

        T visitUnknown();

        T visitReverted();

        T visitAddedDirectory();

        T visitExcludedDirectory();

        T visitIncluded();

        T visitIncludedDirectory();

        T visitIncludedDirectoryOnly();
    }
}

package com.welvitro.ccollab.datamodel.client;

/**
 * Where a participant stands in a review: whether the review waits for them, and if not, what
 * they wait for before they have to act again.
 */
public enum AssignmentState {
    NEW {
        @Override
        public String getDescription(String authorRoleName) {
            return "New to the review, has not started on it yet";
        }
    },
    ACTIVE {
        @Override
        public String getDescription(String authorRoleName) {
            return "Working on the review";
        }
    },
    /**
     * The WAITING states mean the participant cannot act until the named event happens.
     */
    WAITING_FOR_ANY {
        @Override
        public String getDescription(String authorRoleName) {
            return "Waiting for any response from other participants";
        }
    },
    WAITING_FOR_AUTHOR {
        @Override
        public String getDescription(String authorRoleName) {
            return "Waiting for the " + roleName(authorRoleName) + " to respond";
        }
    },
    WAITING_FOR_FILES {
        @Override
        public String getDescription(String authorRoleName) {
            return "Waiting for the " + roleName(authorRoleName) + " to upload fixes";
        }
    },
    WAITING_FOR_POKE {
        @Override
        public String getDescription(String authorRoleName) {
            return "Waiting until another participant pokes them";
        }
    },
    /**
     * The FINISHED states mean the participant is done for now, but the named event brings the
     * review back to them.
     */
    FINISHED_UNTIL_ANY {
        @Override
        public String getDescription(String authorRoleName) {
            return "Finished, until any participant responds";
        }
    },
    FINISHED_UNTIL_AUTHOR {
        @Override
        public String getDescription(String authorRoleName) {
            return "Finished, until the " + roleName(authorRoleName) + " responds";
        }
    },
    FINISHED_UNTIL_FILES {
        @Override
        public String getDescription(String authorRoleName) {
            return "Finished, until the " + roleName(authorRoleName) + " uploads fixes";
        }
    },
    FINISHED_UNTIL_POKE {
        @Override
        public String getDescription(String authorRoleName) {
            return "Finished, until another participant pokes them";
        }
    };

    /**
     * @param authorRoleName what the review's template calls the author role, such as "Author";
     *            null or blank gives "author"
     * @return a sentence for people that says what the state means
     */
    public abstract String getDescription(String authorRoleName);

    /**
     * Null or whitespace-only gives "author". Any other name is used as given, untrimmed, so
     * "Reviewer" gives "Waiting for the Reviewer to respond".
     */
    private static String roleName(String authorRoleName) {
        return authorRoleName == null || authorRoleName.trim().isEmpty() ? "author" : authorRoleName;
    }
}

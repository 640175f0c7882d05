/*
 * Pairs a role string with a nested operation enum. VIEW_PROFILE is the only constant and uses the
 * READ operation. toString combines both values, so VIEW_PROFILE prints as
 * Role[resource=gm.viewprofile, action=READ].
 */
package com.calvonor.norway.accesshelper;

public enum PlayerRole {
    VIEW_PROFILE("gm.viewprofile", RoleOperation.READ);

    public enum RoleOperation {
        READ("READ");

        private String operation;
        private RoleOperation(String op) {
            operation = op;
        }
        public String getName() {
            return operation;
        }
    }
    private String role;
    private RoleOperation operation;
    private PlayerRole(String role, RoleOperation operation) {
        this.role = role;
        this.operation = operation;
    }

    public String getRole() {
        return role;
    }

    public RoleOperation getOperation() {
        return operation;
    }

    /**
     * Builds the text from getRole() and the operation's getName(), not from the constant names.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Role[");
        sb.append("resource=").append(getRole()).append(", ");
        sb.append("action=").append(getOperation().getName());
        sb.append("]");
        return sb.toString();
    }
}

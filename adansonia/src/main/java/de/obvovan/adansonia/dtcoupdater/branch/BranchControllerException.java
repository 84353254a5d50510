/*
 * Checked exception thrown when a branch view cannot be built. create wraps a
 * ControllerLoaderException in it, keeping it as the cause. The other constructors pass their
 * arguments to Exception.
 */
package de.obvovan.adansonia.dtcoupdater.branch;

public class BranchControllerException extends Exception {

    private static final long serialVersionUID = 5163694564503737058L;

    public BranchControllerException() {
        super();
    }

    public BranchControllerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public BranchControllerException(String message, Throwable cause) {
        super(message, cause);
    }

    public BranchControllerException(String message) {
        super(message);
    }

    public BranchControllerException(Throwable cause) {
        super(cause);
    }

}

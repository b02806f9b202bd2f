// Stand-in for the host platform's API: how grave an operation's error is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning,
    FatalError
}

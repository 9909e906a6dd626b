/*
 * Stand-in for the host platform's UserService (kd.bos, not served): handed to a FilterBuilder,
 * which the stand-in renders without user lookups.
 */
package kd.bos.servicehelper.user;

public class UserService {
}

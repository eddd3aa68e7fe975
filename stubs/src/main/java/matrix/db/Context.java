/*
 * Stand-in for the platform's matrix.db.Context: the user's database session, which the
 * stand-in database (MQLCommand) needs no state of.
 */
package matrix.db;

public class Context {
}

/*
 * Interface a paged adapter calls to request rows at an offset.
 */
package app.datacollection;

public interface PageLoader {
    void requestPage(AccountManager account, int offset, int limit);
}

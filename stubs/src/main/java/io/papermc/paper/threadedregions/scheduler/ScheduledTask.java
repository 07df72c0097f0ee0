// Stand-in for the Paper region scheduler API (the host is not served); the stand-in host runs it on its one main thread.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}

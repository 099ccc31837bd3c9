/*
 * Hands out ids 1, 2, 3 and so on from one atomic counter shared by all threads.
 */
package id.norlavan.kacapisuling;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    static int nextId() {
        return NEXT_ID.getAndIncrement();
    }
}

package com.melvinia.transport;

import com.melvinia.MelviNia;

/**
 * Moves Numen between two reservoirs without creating or destroying it.
 * Shortfalls are logged, not silently clipped.
 */
public final class NumenMove {
    private NumenMove() {}

    /**
     * Moves up to {@code amount} from {@code from} to {@code to}, bounded by
     * the room in {@code to}. Whatever {@code to} does not accept is refunded
     * to {@code from}. Returns the amount accepted.
     */
    public static double move(NumenPort.Reservoir from, NumenPort.Reservoir to, double amount) {
        // With stored above capacity, room is negative and nothing moves.
        double room = to.capacity() - to.stored();
        if (room <= 0 || amount <= 0) return 0;
        // Capping the draw at the room keeps the sender from giving more than the receiver can
        // take, so refunds stay rare.
        double drawn = from.extract(Math.min(amount, room));
        if (drawn <= 0) return 0;
        double accepted = to.insert(drawn);
        if (accepted < drawn) {
            // The remainder goes back to the sender.
            double refunded = from.refund(drawn - accepted);
            // The 1e-6 margin absorbs floating-point rounding, so only real losses are logged.
            if (refunded < drawn - accepted - 1e-6)
                MelviNia.LOGGER.error("[numen] a transfer lost {} Numen: {} taken, {} accepted, {} refunded",
                    drawn - accepted - refunded, drawn, accepted, refunded);
        }
        return accepted;
    }
}

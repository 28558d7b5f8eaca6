package org.jivesoftware.smack.sm.predicate;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * Filter that ORs its predicates. A stanza is accepted as soon as one predicate accepts it, and
 * the rest are not asked.
 */
public class ShortcutPredicates implements PacketFilter {

    /**
     * A linked set keeps insertion order, so predicates are tried in the order added. Adding the
     * same one twice has no effect.
     */
    private final Set<PacketFilter> predicates = new LinkedHashSet<PacketFilter>();

    public ShortcutPredicates() {
        super();
    }

    public ShortcutPredicates(Collection<? extends PacketFilter> predicates) {
        this();
        this.predicates.addAll(predicates);
    }

    /**
     * Adds a predicate.
     *
     * @param predicate
     * @return {@code true} if the predicate has not been already in the list.
     */
    public boolean addPredicate(PacketFilter predicate) {
        return predicates.add(predicate);
    }

    /**
     * Removes a predicate.
     *
     * @param predicate
     * @return {@code true} if the predicate has been found and removed from the list.
     */
    public boolean removePredicate(PacketFilter predicate) {
        return predicates.remove(predicate);
    }


    /**
     * Returns {@code true} as soon as the first submitted predicate returned {@code true}.
     *
     * @return {@code true} if a predicate return {@code true}.
     */
    @Override
    public boolean accept(Packet stanza) {
        for (PacketFilter predicate : predicates) {
            if (predicate.accept(stanza)) {
                return true;
            }
        }
        // With no predicates, every stanza is rejected.
        return false;
    }
}

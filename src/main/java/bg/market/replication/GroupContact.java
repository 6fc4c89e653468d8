package bg.market.replication;

/**
 * Told by {@link PeerClient} how the other tills answer. The hosting service hands one in;
 * without it nobody is told.
 */
public interface GroupContact {

    /** The till answered a signed request. */
    void answered(String nodeId);

    /** The till refused the signature of this one. */
    void refusedSignature(String nodeId);
}

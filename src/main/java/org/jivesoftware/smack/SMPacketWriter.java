package org.jivesoftware.smack;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.sm.ArrayBlockingQueueWithShutdown;
import org.jivesoftware.smack.sm.StreamManagementer;
import org.jivesoftware.smack.sm.packet.StreamManagement;

/**
 * Writes packets to a XMPP server. Packets are sent using a dedicated thread. Packet
 * interceptors can be registered to intercept packets that will be sent to the server. Packet
 * interceptors can be used to modify packets before they are actually sent. Packet listeners can
 * be registered to listen for all outgoing packets.
 *
 */
public class SMPacketWriter {

	public static final int QUEUE_SIZE = 500;

    public volatile Long shutdownTimestamp = null;
    private volatile boolean instantShutdown;

    /**
     * Timestamp of the last activity on the Writer. Note that this is only used when keep alive is enabled
     * as it's used to only send keep-alive whenever needed.
     */
    private volatile long lastActive = System.currentTimeMillis();

    /**
     * The connection which was used to initialized this instance.
     */
    private SMXMPPConnection connection;

    private StreamManagementer streamManager;

    /**
     * The Writer that will be used to send data to the XMPP server.
     */
    private Writer writer;

    /**
     * A queue of packets to be sent to the XMPP server. While Smack clients typically won't have
     * to deal with this queue directly (there are convenience methods for sending packets) they
     * can be used for debugging purposes or monitoring of the current number of outgoing packets.
     */
    public final ArrayBlockingQueueWithShutdown<Packet> queue;

    private Thread writerThread;
    private Thread keepAliveThread;

    /**
     * Creates a new packet writer with the specified connection.
     *
     * @param connection the connection.
     * @param streamManager the stream management state.
     */
    protected SMPacketWriter(SMXMPPConnection connection, StreamManagementer streamManager) {
        this.queue = new ArrayBlockingQueueWithShutdown<Packet>(QUEUE_SIZE, true);
        this.connection = connection;
        this.streamManager = streamManager;
        init();
    }

    /**
     * Initializes the writer in order to be used. It is called at the first connection and also
     * is invoked if the connection is disconnected by an error.
     */
    protected void init() {
        this.writer = connection.writer;
        // Clears the done state left by a previous shutdown.
        shutdownTimestamp = null;

        // Move pending messages into the unacknowledged stanzas if stream management is tracking them
        if (streamManager.unacknowledgedStanzas != null) {
        	// This runs before queue.start() so pending messages are moved to the unacknowledged
        	// stanzas rather than sent again by the new thread. Non-message packets in the queue
        	// are dropped.
        	drainWriterQueueToUnacknowledgedStanzas();
        }

        // Restart the queue, keeping any elements still in it
        queue.start();
        // Start a new thread that will handle the sending of packets
        writerThread = new Thread() {
            @Override
            public void run() {
                writePackets(this);
            }
        };
        // The thread is only created here; startup() starts it.
        writerThread.setName("Smack Packet Writer (" + connection.connectionCounterValue + ")");
        writerThread.setDaemon(true);
    }

    private boolean done() {
        return shutdownTimestamp != null;
    }

	/**
	 * Returns true if the writer is still running or the stream management session can be resumed.
	 */
	public boolean throwNotConnectedExceptionIfDoneAndResumptionNotPossible() {
        // Sending stays allowed after shutdown while resumption is possible, so packets queue up
        // for the resumed session.
        if (!done() || streamManager.isSmResumptionPossible()) {
			return true;
		} else {
			return false;
		}
	}

	/**
     * Sends the specified packet to the server.
     *
     * @param packet the packet to send.
     */
    public void sendPacket(Packet packet) {
		// Refused packets are dropped silently.
		if (!throwNotConnectedExceptionIfDoneAndResumptionNotPossible()) {
			return;
		}
		// Interceptors run even when the put below is interrupted and the packet is never queued.
		connection.firePacketInterceptors(packet);
		try {
			// This blocks while QUEUE_SIZE packets are waiting.
			queue.put(packet);
		} catch (InterruptedException ie) {
			return;
		}
		// Listeners run only once the packet is queued, not after it is written.
		connection.firePacketSendingListeners(packet);
    }

    /**
     * Starts the packet writer thread, which opens the stream to the server. The packet writer will
     * continue writing packets until {@link #shutdown} or an error occurs.
     */
    public void startup() {
        writerThread.start();
    }

    /**
     * Starts the keep alive process. "Smack Keep Alive" will be used as the thread name.
     */
    void startKeepAliveProcess() {
        // Get the delay interval for sending stanzas or ping in the same socket
        int interval = SmackConfiguration.getKeepAliveInterval();
        if (interval > 0) {
            KeepAliveTask task = new KeepAliveTask(interval);
            keepAliveThread = new Thread(task);
            task.setThread(keepAliveThread);
            keepAliveThread.setDaemon(true);
            keepAliveThread.setName("Smack Keep Alive (" + connection.connectionCounterValue + ")");
            keepAliveThread.start();
        }
    }

    void setWriter(Writer writer) {
        this.writer = writer;
    }


    /**
     * Shuts down the packet writer. Once this method has been called, no further
     * packets will be written to the server.
     */
    public void shutdown(boolean instant) {
        instantShutdown = instant;
        // A non-null timestamp is what done() checks. It is set before the queue is shut down so
        // the woken writer thread sees it.
        shutdownTimestamp = System.currentTimeMillis();
        queue.shutdown();
    }

    void cleanup() {
        connection.interceptors.clear();
        connection.sendListeners.clear();
    }

    /**
     * Returns the next available packet from the queue for writing.
     *
     * @return the next packet for writing, or null if interrupted.
     */
    private Packet nextPacket() {
        Packet packet = null;
        // Wait until there's a packet or we're done.
        try {
            packet = queue.take();
        }
        catch (InterruptedException ie) {
            // Null tells writePackets to recheck its loop condition.
            packet = null;
        }
        return packet;
    }

    private void writePackets(Thread thisThread) {
		try {
			// Open the stream.
			openStream();
			// Write out packets from the queue.
			while (!done() && (writerThread == thisThread)) {
				final Packet packet = nextPacket();
				if (packet == null) {
					// Interrupted while waiting; start over in order to check 'done()' and
					// 'writerThread != thisThread'
					continue;
				}
				Message message = null;
				if (packet instanceof Message)
					message = (Message) packet;
				// Stream management is being enabled: start tracking unacknowledged stanzas
				else if (packet instanceof StreamManagement.Enable) {
					// A fresh tracking queue replaces any previous one, dropping its entries.
					streamManager.unacknowledgedStanzas = new ArrayBlockingQueue<Message>(QUEUE_SIZE);
				}

				// The message is tracked before it is written, so it stays unacknowledged even if
				// the write below fails.
				if (streamManager.unacknowledgedStanzas != null && message != null) {
					// Request an acknowledgement once half of the queue is unacknowledged
					if (streamManager.unacknowledgedStanzas.size() == (QUEUE_SIZE / 2.0)) {
						String requestStr = StreamManagement.AckRequest.INSTANCE.toXML().toString();
						System.out.println("smdebug:AckRequest-" + requestStr);
						synchronized (writer) {
							writer.write(StreamManagement.AckRequest.INSTANCE.toXML().toString());
							writer.flush();
						}

					}
					try {
						// This blocks once 500 messages are unacknowledged, which stalls all
						// writing until entries are removed. An interrupt here escapes as
						// IllegalStateException, which the IOException handler below does not
						// catch, so the thread ends.
						streamManager.unacknowledgedStanzas.put(message);
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				}
				
				// Locking on writer keeps this packet from interleaving with the keep-alive
				// heartbeat.
				synchronized (writer) {		
					final String str = packet.toXML();
					writer.write(str);
					writer.flush();
					lastActive = System.currentTimeMillis();
                }

			}

			// A normal shutdown writes whatever is still queued and closes the stream. An instant
			// shutdown with stream management keeps pending messages for resumption instead.
			if(!instantShutdown) {
				try {
					synchronized (writer) {		
						while (!queue.isEmpty()) {
							Packet packet = queue.remove();
							writer.write(packet.toXML());
						}
						writer.flush();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

                // Clears packets that could not be written because the loop above failed.
                queue.clear();
				// Close the stream.
				try {
					writer.write("</stream:stream>");
					writer.flush();
				}
				catch (Exception e) {
					// Do nothing
				} finally {
					try {
						writer.close();
					} catch (Exception e) {
						// Do nothing
					}
				}
			} else if (instantShutdown && streamManager.isSmEnabled()) {
				drainWriterQueueToUnacknowledgedStanzas();
            }
		}
		catch (IOException ioe) {
			// An IOException after shutdown is expected from the closed writer and is not reported
			// as a connection error.
			if (!done() && !queue.isShutdown()) {
				SMPacketReader packetReader = connection.getPacketReader();
                if (packetReader != null) {
                    packetReader.notifyConnectionError(ioe);
                }
			}
		}
	}

	/**
	 * Sends to the server a new stream element. This operation may be requested several times
	 * so we need to encapsulate the logic in one place. This message will be sent while doing
	 * TLS, SASL and resource binding.
	 *
	 * @throws IOException If an error occurs while sending the stanza to the server.
	 */
	void openStream() throws IOException {
		StringBuilder stream = new StringBuilder();
		stream.append("<stream:stream");
		stream.append(" to=\"").append(connection.getServiceName()).append("\"");
		stream.append(" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\"");
		stream.append(" xml:lang=\"en\"");
		stream.append(" version=\"1.0\">");
		writer.write(stream.toString());
		writer.flush();
	}

	private void drainWriterQueueToUnacknowledgedStanzas() {
		// Move the packets still waiting in the writer queue; messages among them are
		// kept as unacknowledged stanzas, everything else is dropped.
		List<Packet> packets = new ArrayList<Packet>(queue.size());
		queue.drainTo(packets);
		System.out.println("smdebug:drainWriterQueueToUnacknowledgedStanzas-" + packets.size());
		if (streamManager.unacknowledgedStanzas.remainingCapacity() < packets.size()) {
			streamManager.unacknowledgedStanzas = new ArrayBlockingQueue<Message>(
					streamManager.unacknowledgedStanzas.size() + packets.size(), false,
					streamManager.unacknowledgedStanzas);
		}
		for (Packet p : packets) {
			if (p instanceof Message) {
				streamManager.unacknowledgedStanzas.add((Message) p);
			}
		}
	}

    /**
     * A simple class to send a keep-alive packet to the server when
     * no traffic has been sent for a given number of milliseconds.
     */
    private class KeepAliveTask implements Runnable {

        private int delay;
        private Thread thread;

        public KeepAliveTask(int delay) {
            this.delay = delay;
        }

        protected void setThread(Thread thread) {
            this.thread = thread;
        }

        @Override
        public void run() {
            try {
                // Sleep 15 seconds before sending the first heartbeat.
                Thread.sleep(15000);
            }
            catch (InterruptedException ie) {
                // Do nothing
            }
            while (!done() && (keepAliveThread == thread)) {
                // check if we need to send a heartbeat in the same socket
                // and do it if necessary
                long idleTime = delay / 10;
                if (idleTime < 3000) {
                    idleTime = 3000;
                }
                synchronized (writer) {
                    // The heartbeat is sent only when nothing has been written for delay ms.
                    if (System.currentTimeMillis() - lastActive >= delay) {
                        try {
                            writer.write("<p/>");
                            writer.flush();
                            lastActive = System.currentTimeMillis();
                        }
                        catch (Exception e) {
                            // Do nothing
                        }
                    }
                }
                try {
                    Thread.sleep(idleTime);
                }
                catch (InterruptedException ie) {
                    // Do nothing
                }
            }
        }

    }
}

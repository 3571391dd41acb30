/*
 * Runs one ADB stream over a ServerLauncher transport. open sends OPEN with this side's local id
 * and takes the peer's id from an OKAY reply. handleMessage then acknowledges each WRTE and
 * answers CLSE with CLSE. Every send uses the shared remoteId, so an OKAY must arrive before
 * messages reach the right stream.
 */
package com.welralio.frepsetup;

public class MessageChannel {
	// ADB command identifiers (ASCII, little-endian)
	private static final int CMD_OPEN = 1313165391; // "OPEN"
	private static final int CMD_OKAY = 1497451343; // "OKAY"
	private static final int CMD_CLSE = 1163086915; // "CLSE"
	private static final int CMD_WRTE = 1163154007; // "WRTE"

	private final ServerLauncher transport;
	private final int localId;
	private int remoteId;

	public MessageChannel(ServerLauncher transport, int localId) {
		this.transport = transport;
		this.localId = localId;
	}

	public int getLocalId() {
		return localId;
	}

	//msgType, arg0, arg1, payload
	public AdbMessage open(String payload) {
		AdbMessage message = new AdbMessage();
		message.setWithData(CMD_OPEN, localId, 0, payload);
		if (!message.send(transport)) {
			return null;
		}

		final AdbMessage response = AdbMessage.receive(transport);
		if (response == null) {
			return null;
		}

		// Any other reply is returned unchanged for the caller to inspect, and remoteId keeps its
		// earlier value.
		if (response.getCommand() != CMD_OKAY) {
			return response;
		}

		remoteId = response.getArg0();
		return response;
	}

	public void dispatch(AdbMessage response) {
		handleMessage(response, false);
	}

	public void handleMessage(AdbMessage m, boolean doLogcat) {
		switch (m.getCommand()) {
		case CMD_OKAY:
			remoteId = m.getArg0();
			break;

		case CMD_WRTE:
			// Logging is optional, but each WRTE is answered with OKAY either way so the peer can
			// send more.
			if (doLogcat) {
				transport.logMessage(m.getPayload());
			}
			sendOkay();
			break;

		case CMD_CLSE:
			sendClose();
			break;
		}
	}

	//msgType, arg0, arg1
	protected void sendOkay() {
		AdbMessage m = new AdbMessage();
		m.set(CMD_OKAY, localId, remoteId);
		m.send(transport);
	}

	//msgType, arg0, arg1, payload
	protected void sendWrite(String payload) {
		AdbMessage m = new AdbMessage();
		m.setWithData(CMD_WRTE, localId, remoteId, payload);
		m.send(transport);
	}

	//msgType, arg0, arg1
	protected void sendClose() {
		AdbMessage m = new AdbMessage();
		m.set(CMD_CLSE, localId, remoteId);
		m.send(transport);
	}
}

package com.zenletia.jpeer;

public class Transaction extends AbstractTransaction {
	protected boolean stopped = false;
	protected String message;
	protected boolean started = true;
	public boolean isStopped() {
		return stopped;
	}

	protected Database database;

	public String getMessage() {
		return message;
	}

	/**
	 * Stores msg after delegating, so getMessage returns it. Both database and engine stay null
	 * here, so commit and abort act on the connection all engines share (Telespace).
	 */
	public Transaction(boolean readOnly, boolean started, String msg) {
		this(readOnly, started);
		message = msg;
	}

	public Transaction(boolean readOnly, boolean started) {
		super(null);
		this.readOnly = readOnly;
		this.started = started;
	}

	public Transaction(Database database, boolean started, boolean readOnly) {
		super(null);
		this.database = database;
		this.started = started;
		this.readOnly = readOnly;
	}

	/**
	 * The engine is live at once: onInit and then onActive run before the constructor returns.
	 */
	public Transaction(boolean readOnly, RecordSetEngine engine) {
		super(engine);
		this.engine = engine;
		this.readOnly = readOnly;
		onInit();
		onActive();
	}

	protected RecordSetEngine engine;

	protected boolean readOnly;

	/**
	 * stopped is set first on every path. onInactive fires only on the engine path, never when a
	 * Database is attached.
	 */
	public void commit() {
		stopped = true;
		if (database != null) {
			database.commitTransaction();
		} else if (engine != null) {
			engine.commit();
			onInactive();
		} else {
			// A telespace transaction commits the connection all engines share.
			try {
				RecordSetEngine.commitTransaction();
			}
			catch (java.sql.SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void abort() {
		stopped = true;
		if (database != null) {
			database.abortTransaction();
		} else if (engine != null) {
			engine.abort();
			onInactive();
		} else {
			RecordSetEngine.abortTransaction();
		}
	}

	/**
	 * With a Database, ending a read commits the database transaction.
	 */
	public void endRead() {
		stopped = true;
		if (database != null) {
			database.commitTransaction();
		} else if (engine != null) {
			engine.endRead();
			onInactive();
		}
	}

	public boolean isReadOnly() {
		return readOnly;
	}

}

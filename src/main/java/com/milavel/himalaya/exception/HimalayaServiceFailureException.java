package com.milavel.himalaya.exception;

import com.milavel.exception.HotPotato;

/**
 * Untyped exception for the components to indicate a problem
 * raised by the underlying system.
 */
public class HimalayaServiceFailureException extends HotPotato {

	public HimalayaServiceFailureException() {

		super();
	}

	public HimalayaServiceFailureException( String message ) {

		super( message );
	}

	public HimalayaServiceFailureException( Throwable throwable ) {

		super( throwable );
	}

	public HimalayaServiceFailureException( String message, Throwable throwable ) {

		super( message, throwable );
	}

	/**
	 * The first argument is a Throwable, not a String, and goes straight to the matching
	 * superclass constructor.
	 */
	public HimalayaServiceFailureException( Throwable message, Throwable throwable ) {

		super( message, throwable );
	}
}

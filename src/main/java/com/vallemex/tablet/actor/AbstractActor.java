/*
 * Template for actors: act runs prefetch, the abstract fetch, then postfetch, always in that
 * order.
 */
package com.vallemex.tablet.actor;

public abstract class AbstractActor implements Actionable {
	final String CNAME = this.getClass().getSimpleName();

	@Override
	public void act() {
		prefetch();
		fetch();
		postfetch();
	}

	protected void prefetch() {
	};

	protected void postfetch() {
	};

	abstract protected void fetch();
}

/*
 * A mutable 2-D point; add, translateBy and translate all go through move, and copying goes
 * through set.
 */
package unnamed;

/**
 * A point in 22.10 fixed point.
 */
public final class PhysicsBody {
	public int x;

	public int y;

	public PhysicsBody() {
	}

	/**
	 * Copies the coordinates, so later moves of either point leave the other unchanged.
	 */
	public PhysicsBody(final PhysicsBody other) {
		copyFrom(other);
	}

	public final void set(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	public final void copyFrom(final PhysicsBody other) {
		set(other.x, other.y);
	}

	public final void add(final PhysicsBody other) {
		move(other.x, other.y);
	}

	public final void translateBy(final PhysicsBody other) {
		add(other);
	}

	public final void move(final int dx, final int dy) {
		x += dx;
		y += dy;
	}

	public final void translate(final int dx, final int dy) {
		move(dx, dy);
	}
}

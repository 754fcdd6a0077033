/**
 * One snowball of a BulletManager: its position, speed, acceleration and remaining life.
 */
public final class Bullet
{
	/**
	 * Public mutable fields, read and written directly by other classes.
	 */
	public int x;
	public int y;
	public int speedX;
	public int speedY;
	public int accelX;
	public int accelY;
	public int life;
	public int flippedX;
	public int flippedY;
}

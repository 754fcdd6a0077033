import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * This is a class for sprite animation.
 */
public class Animation
{

	/**
	 * The drawing state array for the animation, currently 4 integers.
	 */
	public int[] state = new int[4];

	/**
	 * The current animation as a byte.
	 */
	public byte animId;

	/**
	 * The sprite's data object.
	 */
	public SpriteData data;

	/**
	 * The image which the sprite uses.
	 */
	public Image image;

	public int baseIndex = 0;

	/**
	 * Whether the end has been reached.
	 */
	public boolean finished;

	/**
	 * The position on the screen, which moves while the map does not scroll.
	 */
	public int screenX;
	public int screenY;
	public int posX;
	public int posY;

	/**
	 * An empty constructor.
	 */
	public Animation()
	{
	}

	/**
	 * Constructor for an animation.
	 * 
	 * @param sprimg
	 *            The sprite's image.
	 * @param data
	 *            The sprite's data object.
	 */
	public Animation(Image sprimg, SpriteData data)
	{
		this.image = sprimg;
		this.data = data;
	}

	/**
	 * Constructor for an animation.
	 * 
	 * @param imgName
	 *            The sprite's image name.
	 * @param dataName
	 *            The sprite's data filename.
	 */
	public Animation(String imgName, String dataName)
	{
		try
		{
			image = Image.createImage(imgName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		data = SpriteData.load(dataName);
	}

	/**
	 * Sets an animation into the draw state and unpauses.
	 * 
	 * @param anim
	 *            The animation code.
	 */
	public final void setAnimation(int anim)
	{
		setAnimation(anim, false);
	}

	/**
	 * Sets an animation into the draw state and unpauses.
	 * 
	 * @param anim
	 *            The animation code.
	 * @param force
	 *            Whether to force set an animation, even when the old animation has not ended yet.
	 * @return true if the animation was already set and not forced.
	 */
	public final boolean setAnimation(int anim, boolean force)
	{
		// Non-short-circuit OR: the animation is set when forced or when it differs from the
		// current one; re-requesting the running animation only marks it finished.
		if ((force | anim != state[1]))
		{
			finished = false; // don't force the animation end
			state[1] = anim;
			state[2] = 0;
			state[3] = 0;
			// Frame index and tick counters must be reset before getFrame is read, so the new
			// animation always starts on its first frame.
			state[0] = getFrame(state[1], state[2]);
			animId = toByte(anim);
			finished = false;
			return false;
		}
		else
		{
			finished = true; // can't set the animation again
			return true;
		}
	}

	/**
	 * Returns the current frame of a certain animation.
	 * 
	 * @param animation
	 *            The animation.
	 * @param frame
	 *            The frame in the animation.
	 * @return The frame number.
	 */
	public final int getFrame(int animation, int frame)
	{
		// Each animation's payload stores pairs of bytes: even index is the frame number, odd
		// index is how many ticks it is shown. Frame 2 reads index 4.
		return (data.animFrames[animation][frame << 1] & 255);
	}

	/**
	 * Call this to run a step of the animation.
	 * 
	 * @return Whether the animation has been completed.
	 */
	public final boolean advanceFrame()
	{
		//check whether the current frames loop is  over or not
		boolean isOver = false;
		state[3]++;
		// Stays on the same frame until the tick counter reaches that frame's duration byte; a
		// duration of 0 or 1 advances every call.
		if (state[3] < data.animFrames[state[1]][(state[2] << 1) + 1])
			// go on showing the same frame of current animation
			return false;

		state[2]++;
		// frameCounts holds the frame count per animation; passing the last frame wraps to 0 and reports
		// one completed loop.
		if (state[2] > data.frameCounts[state[1]] - 1)
		{
			state[2] = 0;
			//the current loop is over 
			isOver = true;
		}
		state[0] = getFrame(state[1], state[2]);
		state[3] = 0;
		return isOver;
	}

	/**
	 * Draws the animation on a specific position.
	 * 
	 * @param g
	 *            Graphics object to draw on.
	 * @param x
	 *            Target x coordinate.
	 * @param y
	 *            Target y coordinate.
	 */
	public final void draw(Graphics g, int x, int y)
	{
		drawFrame(this, g, x + GameCanvas.scrollX, y + GameCanvas.scrollY, state[0]);
		// Drawing happens before advancing, so the frame just shown is the one selected by the
		// previous call.
		finished = advanceFrame();
	}

	/**
	 * Draws a frame from an animation to another graphics object.
	 * 
	 * @param animation
	 *            The animation (use ANIMATION SPRITE).
	 * @param g
	 *            The target graphics object.
	 * @param x
	 *            X to draw at.
	 * @param y
	 *            Y to draw at.
	 * @param frame
	 *            The animation's frame to draw.
	 */
	public static void drawFrame(Animation animation, Graphics g, int x, int y, int frame)
	{
		DirectUtils.getDirectGraphics(g);
		byte[] blocks = animation.data.frameBlocks[frame];
		// each block takes four bytes
		for (int cnt = 0; cnt < animation.data.frameBlocks[frame].length; cnt += 4)
		{
			// Each block is four bytes: source rectangle index, transform flag, signed x offset,
			// signed y offset. The rectangle index is scaled by 4 because imageRects stores x, y,
			// width, height per rectangle.
			int rectIndex = (blocks[cnt] & 255) << 2;
			/**
			 * flag's value is the transform's  presentation
			 * flag = 0 means in normal flag =1 means mirror along y axis
			 * flag =2 means mirror along x axis
			 * flag =3 means mirror along y and x axis
			 */
			int flag = blocks[cnt + 1] & 255;
			short rectX = animation.data.imageRects[rectIndex];
			short rectY = animation.data.imageRects[rectIndex + 1];
			short rectW = animation.data.imageRects[rectIndex + 2];
			short rectH = animation.data.imageRects[rectIndex + 3];
			int bMirrorY = 1 ^ (((flag & 1) == 0) ? 1 : 0);
			int bMirrorX = 1 ^ (((flag & 2) == 0) ? 1 : 0);
			int xpic = x + blocks[cnt + 2];
			int ypic = y + blocks[cnt + 3];
			// Mirrored blocks are shifted back by their width or height so the offset names the
			// far edge, keeping flipped parts on the same side of the origin.
			xpic = xpic - (bMirrorY != 0 ? rectW : 0);
			ypic = ypic - (bMirrorX != 0 ? rectH : 0);
			int op = Sprite.TRANS_NONE; //default is none
			//try to get the transform operation
			if (flag == 0)
			{
				op = Sprite.TRANS_NONE;
			}
			else if (flag == 1)
			{
				op = Sprite.TRANS_MIRROR;
			}
			else if (flag == 2)
			{
				op = Sprite.TRANS_MIRROR_ROT180;
			}
			else
			{
				op = Sprite.TRANS_ROT180;
			}
			g.drawRegion(animation.image, rectX, rectY, rectW, rectH, op, xpic, ypic, 0);
		}
	}

	/**
	 * Converts an integer to a byte. Used in animation control.
	 * 
	 * @param sh
	 *            The integer.
	 * @return The byte.
	 */
	public static byte toByte(int sh)
	{

		return (byte) sh;
	}
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bullet manager class.
 */
public final class BulletManager
{

	/**
	 * Whether the bullet manager action has ended.
	 */
	public boolean finished;
	public Image[] flyImages;
	public Image[] hitImages;
	public Bullet[] sprites;
	public Snake shooter;
	public int frameIndex;
	public int direction;
	public GameCanvas game;
	public byte mode;
	public boolean hitWall = false;
	public int drawCount;
	public int drawTicks = 0;
	/**
	 * Fixed start position of the bullet, used when both are positive.
	 */
	private int overrideX;

	private int overrideY;
	public byte cycles = 0;

	/**
	 * Constructor for a bullet.
	 * 
	 * @param mode
	 *            The bullet's drawing mode (not stored).
	 * @param shooter
	 *            The snake which fired this shot.
	 * @param game
	 *            The game class.
	 */
	public BulletManager(byte mode, Snake shooter, GameCanvas game)
	{
		this.hitWall = false;
		this.drawTicks = 0;
		this.cycles = 0;
		this.shooter = shooter;
		this.game = game;
		this.finished = false;
		if (flyImages == null)
		{
			// Images are shared with the game canvas, not copied per bullet.
			flyImages = this.game.snowballImages;
		}
		if (hitImages == null)
		{
			hitImages = this.game.bedSnowballImages;
		}
		this.initSprites();
	}

	/**
	 * Initializes a sprite.
	 * 
	 * @param direction
	 *            The bullet's direction where to shoot at.
	 * @param x1
	 *            X1 of the bullet.
	 * @param y1
	 *            Y1 of the bullet.
	 * @param x2
	 *            X2 of the bullet.
	 * @param y2
	 *            Y2 of the bullet.
	 * @param x3
	 *            X3 of the bullet.
	 * @param y3
	 *            Y3 of the bullet.
	 * @param x4
	 *            X4 of the bullet.
	 * @param y4
	 *            Y4 of the bullet.
	 * @param bulletSpeedX
	 *            The horizontal speed of the bullet.
	 * @param bulletSpeedY
	 *            The vertical speed of the bullet.
	 * @return The new bullet.
	 */
	private Bullet createSprite(int direction, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int bulletSpeedX, int bulletSpeedY)
	{
		Bullet sprite = new Bullet();
		int x = 0, y = 0, addx = 0, addy = 0;

		switch (direction)
		{
			case 1: // down
				x = x2;
				y = y2;
				addx = 0;
				addy = bulletSpeedY;
				break;

			case 3: // up
				x = x1;
				y = y1;
				addx = 0;
				addy = -bulletSpeedY;
				break;

			case 2: // left
				x = x3;
				y = y3;
				addx = -bulletSpeedX;
				addy = 0;
				break;

			case 4: // right
				x = x4;
				y = y4;
				addx = bulletSpeedX;
				addy = 0;
				break;
		}

		sprite.x = shooter.posX + x;
		sprite.y = shooter.posY + y;

		// fixed start position, if set
		if (this.overrideX > 0 && this.overrideY > 0)
		{
			sprite.x = this.overrideX;
			sprite.y = this.overrideY;
		}

		sprite.speedX = addx;
		sprite.speedY = addy;
		sprite.accelY = 0;
		sprite.life = 15;

		return sprite;
	}

	/**
	 * Initializes the sprites.
	 */
	private void initSprites()
	{
		direction = this.shooter.turnDir;
		sprites = new Bullet[1];
		// Per-direction offsets relative to the snake: up (5,-10), down (2,10), left (-10,0),
		// right (4,0), speed 8 on each axis.
		sprites[0] = this.createSprite(direction, 5, -10, 2, 10, -10, 0, 4, 0, 8, 8);
		sprites[0].accelY = 0;
		sprites[0].accelX = 0;
		// The bullet lives as many updates as the snake's maxLength, overriding the default of 15.
		sprites[0].life = this.shooter.maxLength;
	}

	/**
	 * Checks whether the bullet's next position is free.
	 * 
	 * @param sprite
	 *            The sprite.
	 * 
	 * @return Whether the bullet may fly on.
	 */
	private boolean isPathClear(Bullet sprite)
	{
		// Tests the bullet's centre, 5 pixels in, moved one step ahead in the travel direction.
		int x = sprite.x + 5;
		int y = sprite.y + 5;

		int xSpeed = Math.abs(sprite.speedX);
		int ySpeed = Math.abs(sprite.speedY);

		// 判断子弹运动方向上的下一个点
		switch (this.direction)
		{
			case 1: // down
				y += ySpeed;
				break;

			case 2: // left
				x -= xSpeed;
				break;

			case 3: // up
				y -= ySpeed;
				break;

			case 4: // right
				x += xSpeed;
				break;
		}

		//判断子弹运行方向上的四个点是否可以通过，可以返回真，不可以返回假
		try
		{
			// Moving down, tile 35 lets the bullet pass even though it is above 10.
			if (this.direction == 1
					&& (this.game.tileAt(GameCanvas.mapLayer, this.game.tileIndex(x, y)) == 35
					|| this.game.tileAt(GameCanvas.mapLayer, this.game.tileIndex(x + 5, y + 5)) == 35))
			{
				return true;
			}
			// All four corners of a 5-pixel square must be on tiles numbered 10 or less to count
			// as open.
			if (this.game.tileAt(GameCanvas.mapLayer, this.game.tileIndex(x, y)) <= 10
					&& this.game.tileAt(GameCanvas.mapLayer, this.game.tileIndex(x + 5, y + 5)) <= 10
					&& this.game.tileAt(GameCanvas.mapLayer, this.game.tileIndex(x + 5, y)) <= 10
					&& this.game.tileAt(GameCanvas.mapLayer, this.game.tileIndex(x, y + 5)) <= 10)
			{
				return true;
			}
			// the bullet hit a wall
			sprite.life = 0;
			this.hitWall = true;
			return false;
		}
		catch (Exception e)
		{
			// Any lookup failure, such as a point off the map, is treated as open space.
			return true;
		}
	}

	/**
	 * Run all bullet simulations.
	 */
	//当发射物体时，按照此定时器一定运行
	public final void update()
	{
		if (!finished)
		{
			int spentCount = 0;
			if (sprites != null && sprites.length > 0)
			{
				for (int i = 0; i < sprites.length; i++)
				{
					if (sprites[i] == null)
					{
						continue;
					}
					if (mode == 0)
					{
						//如果子弹的生命数值大于零，并且是正常的出现在地图上，也就是没有碰到障碍物
						if (sprites[i].life > 0 && isPathClear(sprites[i]))
						{
							this.cycles++;
							// cycles is a byte that only grows; after the first update movement
							// runs on every later one, and it wraps after 127 steps.
							if (this.cycles >= 2)
							{
								if (sprites[i].speedX != 0)
								{
									if (sprites[i].speedX < 0)
									{
										//horizontal flips
										if (sprites[i].flippedX == 0)
										{
											// The acceleration sign flips once for bullets moving
											// left or up so acceleration keeps the same sense
											// relative to travel.
											sprites[i].accelX *= -1;
											sprites[i].flippedX = 1;
										}
									}
								}
								if (sprites[i].speedY != 0)
								{
									if (sprites[i].speedY < 0)
									{
										//vertical flips
										if (sprites[i].flippedY == 0)
										{
											sprites[i].accelY *= -1;
											sprites[i].flippedY = 1;
										}
									}
								}
								if (sprites[i].speedX != 0)
								{
									sprites[i].speedX += sprites[i].accelX;
								}

								if (sprites[i].speedY != 0)
								{
									sprites[i].speedY += sprites[i].accelY;
								}
								sprites[i].x += sprites[i].speedX;
								sprites[i].y += sprites[i].speedY;
							}
							sprites[i].life--;

							if (this.shooter.mode == 1)
							{
								// Index 0 of the sprite list is skipped; only later sprites are
								// tested for hits.
								for (int j = 1; j < GameCanvas.sprites.size(); j++)
								{
									GameCanvas.targetSprite = (Snake) GameCanvas.sprites.elementAt(j);
									if (GameCanvas.targetSprite.onScreen)
									{
										// In mode 1 only sprites on the screen not in state 16 can be hit,
										// and a hit awards a bonus and stops the search.
										if (GameCanvas.targetSprite.baseIndex != 16
												&& GameCanvas.targetSprite.contains(sprites[i].x + this.flyImages[0].getWidth() / 2, sprites[i].y
														+ this.flyImages[0].getHeight() / 2))
										{
											System.out.println("  Game.sprP=" + GameCanvas.targetSprite);
											sprites[i].life = 0;
											this.game.awardBonus(GameCanvas.targetSprite);
											break;
										}
									}
								}
							}
							else
							{

								for (int j = 1; j < GameCanvas.sprites.size(); j++)
								{
									GameCanvas.targetSprite = (Snake) GameCanvas.sprites.elementAt(j);
									if (GameCanvas.state == GameCanvas.GAME_PLAYING)
									// attack mode
									{
										// the bullet hit another snake
										if (GameCanvas.targetSprite != this.shooter
												&& GameCanvas.targetSprite.contains(sprites[i].x + this.flyImages[0].getWidth() / 2, sprites[i].y + this.flyImages[0].getHeight()
												/ 2))
										{
											// hide the snow ball
											sprites[i].life = 0;
											// Hitting another snake in state 11 returns at once,
											// skipping the finished check for this update.
											return;
										}
									}

								}
								// find out whether the player is attacked
								if (GameCanvas.hero.contains(sprites[i].x + this.flyImages[0].getWidth() / 2, sprites[i].y + this.flyImages[0].getHeight() / 2))
								{
									this.game.hitFlag = true;
									this.game.onHeroHit();
									sprites[i].life = 0;
									break;
								}
							}
							continue;
						}
						spentCount++;
					}
					else
					{
						if (sprites[i].life > 0)
						{
							sprites[i].life--;
						}
						else
						{
							spentCount++;
						}
					}
				}
				// The manager finishes when every bullet is spent, unless it hit a wall, where
				// draw finishes it after the hit image has shown.
				if (spentCount >= sprites.length)
				{
					if (hitWall)
					{
						return;
					}
					finished = true;
				}
			}
		}
	}

	/**
	 * Draw all bullets this manager works with.
	 * 
	 * @param g
	 *            The graphics context.
	 * @param originX
	 *            The origin x point.
	 * @param originY
	 *            The origin y point.
	 */
	public final void draw(Graphics g, int originX, int originY)
	{
		if (sprites == null || finished)
		{
			return;
		}
		int h = 0;
		int i = 0;
		switch (this.direction)
		{
			case 1: // down
				i = 0;
				h = -5;
				break;
			case 2: // left
				// i is halved when indexing hitImages, so down, up, right and left pick images 0
				// to 3.
				i = 2 * 3;
				break;
			case 3: // up
				i = 2;
				h = -10;
				break;
			case 4: // right
				i = 2 * 2;
				break;
		}

		for (int j = 0; j < sprites.length; j++)
		{
			if (sprites[j] == null)
			{
				continue;
			}
			if (sprites[j].life > 0) //if the bullet is useful
			{
				this.drawCount++;
				if (sprites[j].life < 5)
				{
					this.frameIndex++;
					// Life under 5 advances the fly frame; a life of exactly 4 ends the bullet
					// right there.
					if (sprites[j].life >= 4)
					{
						sprites[j].life = 0;
					}
				}
				//绘制子弹本身
				g.drawImage(flyImages[this.frameIndex], sprites[j].x + originX, sprites[j].y + originY, Graphics.LEFT | Graphics.TOP);
			}
			else
			//draw the hit image
			{
				if (this.hitWall)
				{
					g.drawImage(this.hitImages[i / 2], sprites[j].x + originX + 0, sprites[j].y + originY + h, Graphics.LEFT | Graphics.TOP);

					// The hit image stays for about six draws before the manager is marked
					// finished.
					if (drawTicks++ > 4)
					{
						this.finished = true;
					}
				}
			}
		}
	}
}

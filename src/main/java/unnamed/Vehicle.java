/*
 * Simulates a body of six point masses joined by damped spring links, in 16.16 fixed point where
 * 65536 is 1.0, and draws it with spoked wheels at masses 1 and 2. A caller sets the tuning with
 * setPhase or setBike, feeds input through setSteer and calls step each frame. step runs
 * updateSteer, then solveContacts, which integrates in sub-steps through integrate, updateForces
 * and applySpring, and answers host-reported contacts with checkCollisions and resolveCollision.
 * Each Limb has several state slots: two alternate as current and next, three are integration
 * scratch, and slot five is a snapshot. saveState fills slot five from the physics and
 * restoreState copies it into savedPoints, which every draw helper reads, so new physics reaches
 * the screen only after both have run.
 */
package unnamed;

import multime.MultiME;

public class Vehicle {

	/**
	 * Index of the state slot in each Limb that holds the current positions and velocities;
	 * solveContacts swaps it with backIndex after each accepted sub-step, so the two always hold 0
	 * and 1 in some order.
	 */
	private int frontIndex = 0;
	private int backIndex = 1;
	/**
	 * Wheel whose contact checkCollisions last reported with code 0 or 1; resolveCollision reads
	 * it, so a check must come before any resolve.
	 */
	private int contactWheel = -1;
	public Limb[] wheels;
	/**
	 * Ten links applied by updateForces; initWheels fills them so that each rest length equals the
	 * starting distance between the two wheels it joins.
	 */
	private GameTimerTask[] points;
	/**
	 * Torque fed to wheel 2. updateSteer lowers it by steerStep while drifting, and updateForces
	 * decays it by angularDamping on every call before applying it.
	 */
	private int driftAccum = 0;
	private Context host;
	/**
	 * Contact vector copied from the host after each wheel test; resolveCollision normalizes it in
	 * place.
	 */
	private int contactForceX = 0;
	private int contactForceY = 0;
	/**
	 * Set when wheels 1 and 2 end a step too close or too far apart. Once it is set, updateForces
	 * drops the four links to those wheels and updateSteer does nothing until reset.
	 */
	private boolean crashed = false;
	/**
	 * Set when wheel 5 gets any contact code other than 2; step then returns 5 until reset clears
	 * it.
	 */
	private boolean hitGround = false;
	/**
	 * Lean amount from 0 to 65536, with 32768 as neutral; updateSteer moves it and drawWheelLayer
	 * uses it to blend poses.
	 */
	private int steerPhase = 32768;
	private final int lockLimit = 3276;
	/**
	 * Signed size of wheel 5's velocity deviation from the mean of all six, written by
	 * updateForces; updateSteer uses it to taper the turning push.
	 */
	private int lateralSpeed = 0;
	private boolean paused = false;
	public boolean ready = false;
	private boolean flagReady = false;
	/**
	 * Render copy of each wheel, filled only by restoreState.
	 */
	GameTimerTask[] savedPoints = new GameTimerTask[6];
	private int tick = 0;
	public int phase = 0;
	public boolean accelerating = false;
	public boolean reversing = false;
	public static final int STEER_LEFT = 1;
	public static int stateCode;
	public static final int STEER_RIGHT = 1;
	public static final int STEER_HOLD = 2;
	public static final int MODE_BRAKE = 3;
	public static int detailLevel = 0;
	private boolean drifting = false;
	private boolean skidding = false;
	private boolean turningLeft = false;
	private boolean turningRight = false;
	private boolean throttleUp = false;
	private boolean throttleDown = false;
	private boolean steerLeftHeld = false;
	private boolean steerRightHeld = false;
	/**
	 * Length of one step in 16.16 time, which solveContacts splits into sub-steps; setPhase sets
	 * it to 1310, about 0.02.
	 */
	public static int stepLimit;
	static {
		MultiME.classLoaded("eq");
		// Wheel radii by size index: 1.75, 1.0 and 0.5. The first also serves as the collision
		// margin, the camera margin and the radius of the drawn disc.
		scaleSteps = new int[] {114688, 65536, 32768};
		detailLevel = 0;
	}
	public static final int defaultMode = 0;
	public static final int PHASE_ONE = 1;
	public static final int PHASE_TWO = 2;
	public static final int PHASE_THREE = 3;
	public static final int PHASE_FOUR = 4;
	public static final int PHASE_FIVE = 5;
	private boolean impact = false;
	public boolean wallHit = false;
	private boolean assistEnabled = true;
	private int steerSmooth = 0;
	private int pitchSmooth = 0;
	/**
	 * Bound on the camera lead terms in getSteer and getThrottle; 655360 is 10.0 units.
	 */
	private int smoothLimit = 655360;
	/**
	 * Tuning shared by all instances, written by setPhase and setBike and zeroed by
	 * staticSuperCleaningRoutine.
	 */
	public static int gravityForce;
	public static int steerLimit;
	public static int gripCoeff;
	public static int dampingCoeff;
	public static int frontRollFactor;
	public static int rearRollFactor;
	public static int wheelRadiusScale;
	public static int springRate;
	public static int antiRollRate;
	public static int[] scaleSteps;
	public static int maxAngle;
	public static int angularDamping;
	public static int maxSteerDrift;
	public static int steerStep;
	public static int slipThreshold;
	public static int brakeOffset;
	public static int accelFactor;
	public static int speedRange;
	/**
	 * Poses of eight joints; each row is an offset from point 0, first along the body's
	 * perpendicular, then along its axis. A, B and C are used while accelerating and D, E and F
	 * otherwise; drawWheelLayer blends B to A below neutral lean and A to C above.
	 */
	private final int[][] tableA;
	private final int[][] tableB;
	private final int[][] tableC;
	private final int[][] tableD;
	private final int[][] tableE;
	private final int[][] tableF;
	/**
	 * Three scale values for one drawn segment, interpolated by drawWheelLayer between rows
	 * blendIndex and blendIndex + 1.
	 */
	private int[][] tableG;

	/**
	 * host must be assigned before reset, which asks it for the start position. reset builds the
	 * wheels from the current static tuning, so invMass and link stiffness are zero while
	 * wheelRadiusScale and springRate are still 0. saveState then copies the start pose into slot
	 * five.
	 */
	public Vehicle(Context host) {
		for(int k = 0; k < 6; ++k) {
			this.savedPoints[k] = new GameTimerTask();
		}

		this.tableA = new int[][] {{183500, -52428}, {262144, -163840}, {406323, -65536}, {445644, -39321}, {235929, 39321}, {16384, -144179}, {13107, -78643}, {288358, 81920}};
		this.tableB = new int[][] {{190054, -111411}, {308019, -235929}, {334233, -114688}, {393216, -58982}, {262144, 98304}, {65536, -124518}, {13107, -78643}, {288358, 81920}};
		this.tableC = new int[][] {{157286, 13107}, {294912, -13107}, {367001, 91750}, {406323, 190054}, {347340, 72089}, {39321, -98304}, {13107, -52428}, {294912, 81920}};
		this.tableD = new int[][] {{183500, -39321}, {262144, -131072}, {393216, -65536}, {458752, -39321}, {294912, 6553}, {16384, -144179}, {13107, -78643}, {288358, 85196}};
		this.tableE = new int[][] {{190054, -91750}, {255590, -235929}, {334233, -114688}, {393216, -42598}, {301465, 6553}, {65536, -78643}, {13107, -78643}, {288358, 85196}};
		this.tableF = new int[][] {{157286, 13107}, {294912, -13107}, {367001, 104857}, {406323, 176947}, {347340, 72089}, {39321, -98304}, {13107, -52428}, {288358, 85196}};
		this.tableG = new int[][] {{45875}, {32768}, {52428}};
		this.host = host;
		this.reset(true);
		this.paused = false;
		this.saveState();
		this.crashed = false;
	}

	/**
	 * Packs the flags as bit 2 for accelerating and bit 1 for reversing, the same layout
	 * setDriveFlags reads, so setDriveFlags(getState()) leaves both unchanged.
	 */
	public int getState() {
		return this.accelerating && this.reversing ? 3 : (this.reversing ? 1 : (this.accelerating ? 2 : 0));
	}

	public void setDriveFlags(int i) {
		this.accelerating = false;
		this.reversing = false;
		if((i & 2) != 0) {
			this.accelerating = true;
		}

		if((i & 1) != 0) {
			this.reversing = true;
		}

	}

	/**
	 * Sets the step length and gravity (1310 and 1638400, about 0.02 and 25.0), loads level 1
	 * tuning and rebuilds the body; setBike also resets, so the body is reset twice.
	 */
	public void setPhase(int phase) {
		this.phase = phase;
		stepLimit = 1310;
		gravityForce = 1638400;
		this.setBike(1);
		this.reset(true);
	}

	/**
	 * Writes the shared tuning for a level. Any level other than 1 to 3 takes the default branch,
	 * which has lower roll factors, a smaller slip threshold and no brake offset. The final reset
	 * is required because initWheels bakes wheelRadiusScale, springRate and antiRollRate into
	 * invMass and the links.
	 */
	public void setBike(int level) {
		detailLevel = level;
		steerLimit = 45875;
		gripCoeff = 13107;
		dampingCoeff = 39321;
		wheelRadiusScale = 1310720;
		antiRollRate = 262144;
		angularDamping = 6553;
		switch(level) {
		case 1:
			frontRollFactor = 32768;
			rearRollFactor = 32768;
			maxAngle = 1114112;
			maxSteerDrift = 65536000;
			steerStep = 3276800;
			slipThreshold = 6553;
			brakeOffset = 26214;
			accelFactor = 26214;
			speedRange = 327680;
			springRate = 19660800;
			break;
		case 2:
			frontRollFactor = 32768;
			rearRollFactor = 32768;
			maxAngle = 1310720;
			maxSteerDrift = 75366400;
			steerStep = 3473408;
			slipThreshold = 6553;
			brakeOffset = 26214;
			accelFactor = 39321;
			speedRange = 327680;
			springRate = 21626880;
			break;
		case 3:
			frontRollFactor = 32768;
			rearRollFactor = 32768;
			maxAngle = 1441792;
			maxSteerDrift = 78643200;
			steerStep = 3538944;
			slipThreshold = 6553;
			brakeOffset = 26214;
			accelFactor = 65536;
			speedRange = 1310720;
			springRate = 21626880;
			break;
		default:
			frontRollFactor = 19660;
			rearRollFactor = 19660;
			maxAngle = 1114112;
			maxSteerDrift = 52428800;
			steerStep = 3276800;
			slipThreshold = 327;
			brakeOffset = 0;
			accelFactor = 32768;
			speedRange = 327680;
			springRate = 19660800;
		}

		this.reset(true);
	}

	/**
	 * Rebuilds the body at the host's start point and clears the crash, contact, pause and ready
	 * flags. frontIndex and backIndex keep their values because initWheels writes whichever slot
	 * is current.
	 */
	public void reset(boolean full) {
		this.tick = 0;
		this.initWheels(this.host.getStartX(), this.host.getStartY());
		this.driftAccum = 0;
		this.lateralSpeed = 0;
		this.crashed = false;
		this.hitGround = false;
		this.impact = false;
		this.wallHit = false;
		this.paused = false;
		this.ready = false;
		this.flagReady = false;
		// Cursor bounds come from the fresh slot-five x of wheels 2 and 1. Since 98304 -
		// scaleSteps[0] is -16384, the range runs from wheel 2's x minus 0.25 to wheel 1's x plus
		// 0.25.
		this.host.view.setCursor(this.wheels[2].states[5].x + 98304 - scaleSteps[0], this.wheels[1].states[5].x - 98304 + scaleSteps[0]);
	}

	/**
	 * Moves every slot of every wheel, scratch and snapshot included, up or down by 2.0 (131072)
	 * without touching velocities.
	 */
	public void shiftPoints(boolean positive) {
		int shift = (positive ? 65536 : -65536) << 1;

		for(int wheel = 0; wheel < 6; ++wheel) {
			for(int fdIndex = 0; fdIndex < 6; ++fdIndex) {
				this.wheels[wheel].states[fdIndex].y += shift;
			}
		}

	}

	/**
	 * Arrays are allocated once and reused. Each wheel gets a position offset from the start
	 * point, a size index for its collision radius, and an inverse mass factor computed from a
	 * separate local radius.
	 */
	private void initWheels(int startX, int startY) {
		if(this.wheels == null) {
			this.wheels = new Limb[6];
		}

		if(this.points == null) {
			this.points = new GameTimerTask[10];
		}

		int radius = 0;
		int sizeIndex = 0;
		int offsetX = 0;
		int offsetY = 0;

		for(int w = 0; w < 6; ++w) {
			int pitch = 0;
			switch(w) {
			case 0:
				sizeIndex = 1;
				radius = 360448;
				offsetX = 0;
				offsetY = 0;
				break;
			case 1:
				sizeIndex = 0;
				radius = 98304;
				offsetX = 229376;
				offsetY = 0;
				break;
			case 2:
				sizeIndex = 0;
				radius = 360448;
				offsetX = -229376;
				offsetY = 0;
				pitch = 21626;
				break;
			case 3:
				sizeIndex = 1;
				radius = 229376;
				offsetX = 131072;
				offsetY = 196608;
				break;
			case 4:
				sizeIndex = 1;
				radius = 229376;
				offsetX = -131072;
				offsetY = 196608;
				break;
			case 5:
				sizeIndex = 2;
				radius = 294912;
				offsetX = 0;
				offsetY = 327680;
			}

			if(this.wheels[w] == null) {
				this.wheels[w] = new Limb();
			}

			this.wheels[w].reset();
			this.wheels[w].radius = scaleSteps[sizeIndex];
			this.wheels[w].type = sizeIndex;
			// 2^48 / radius >> 16 is 1/radius in 16.16, which is then scaled by wheelRadiusScale.
			// For wheel 0, radius 5.5 gives 11915 (about 0.18), and at a scale of 20.0 invMass is
			// 238300 (about 3.64); updateSteer's base values repeat these reciprocals.
			this.wheels[w].invMass = (int)((long)((int)(281474976710656L / (long)radius >> 16)) * (long)wheelRadiusScale >> 16);
			// Only the current slot and the snapshot slot are seeded; the other alternating slot
			// is written by the first integrate.
			this.wheels[w].states[this.frontIndex].x = startX + offsetX;
			this.wheels[w].states[this.frontIndex].y = startY + offsetY;
			this.wheels[w].states[5].x = startX + offsetX;
			this.wheels[w].states[5].y = startY + offsetY;
			this.wheels[w].spinFactor = pitch;
		}

		// Every link starts with the shared stiffness and damping. The rest lengths below match
		// the starting distances; for example, wheel 0 at (0,0) to wheel 3 at (2,3) is the square
		// root of 13, about 3.606 or 236293, so the frame starts unstressed.
		for(int p = 0; p < 10; ++p) {
			if(this.points[p] == null) {
				this.points[p] = new GameTimerTask();
			}

			this.points[p].reset();
			this.points[p].x = springRate;
			this.points[p].angle = antiRollRate;
		}

		this.points[0].y = 229376;
		this.points[1].y = 229376;
		this.points[2].y = 236293;
		this.points[3].y = 236293;
		this.points[4].y = 262144;
		this.points[5].y = 219814;
		this.points[6].y = 219814;
		this.points[7].y = 185363;
		this.points[8].y = 185363;
		this.points[9].y = 327680;
		// Links 5 and 6, which tie wheels 1 and 2 to wheels 3 and 4, get a tenth of the stiffness,
		// and link 5 also gets 0.7 of the damping; links 7 to 9 from wheel 5 are 1.1 times as
		// stiff.
		this.points[5].angle = (int)((long)antiRollRate * 45875L >> 16);
		this.points[6].x = (int)(6553L * (long)springRate >> 16);
		this.points[5].x = (int)(6553L * (long)springRate >> 16);
		this.points[9].x = (int)(72089L * (long)springRate >> 16);
		this.points[8].x = (int)(72089L * (long)springRate >> 16);
		this.points[7].x = (int)(72089L * (long)springRate >> 16);
	}

	public void sendInput(int x, int y) {
		this.host.onInput(x, y);
	}

	/**
	 * Drops all held inputs; unlike setSteer, it also works while paused.
	 */
	public void clearSteer() {
		this.steerLeftHeld = false;
		this.steerRightHeld = false;
		this.throttleDown = false;
		this.throttleUp = false;
	}

	/**
	 * Ignored while paused. Only the sign of each argument counts: a positive throttle sets
	 * throttleUp and a negative one throttleDown, a positive steer sets right and a negative one
	 * left, and zero leaves both of a pair false.
	 */
	public void setSteer(int throttle, int steer) {
		if(!this.paused) {
			this.steerLeftHeld = false;
			this.steerRightHeld = false;
			this.throttleDown = false;
			this.throttleUp = false;
			if(throttle > 0) {
				this.throttleUp = true;
			} else if(throttle < 0) {
				this.throttleDown = true;
			}

			if(steer > 0) {
				this.steerRightHeld = true;
			} else if(steer < 0) {
				this.steerLeftHeld = true;
			}

		}
	}

	/**
	 * paused is set after reset because reset clears it. step still runs while paused, but its
	 * turn and drift flags then come from updateDrift instead of held input.
	 */
	public synchronized void pause() {
		this.reset(true);
		this.paused = true;
	}

	public synchronized void resume() {
		this.paused = false;
	}

	public boolean isPaused() {
		return this.paused;
	}

	/**
	 * Derives the inputs from the body's own geometry. The sign of the y part of the unit axis
	 * from wheel 2 to wheel 1 picks the turn; when it is exactly zero, the turn flags keep their
	 * previous values. drifting turns on when the sign of wheel 2's height over wheel 0, times the
	 * sign of their x velocity difference, is positive during a right turn or negative during a
	 * left one.
	 */
	private void updateDrift() {
		int dx = this.wheels[1].states[this.frontIndex].x - this.wheels[2].states[this.frontIndex].x;
		int dy = this.wheels[1].states[this.frontIndex].y - this.wheels[2].states[this.frontIndex].y;
		int len = hypot(dx, dy);
		int nx = (int)(((long)dx << 32) / (long)len >> 16);
		int ny = (int)(((long)dy << 32) / (long)len >> 16);
		// Skidding is off here, so updateSteer never brakes in this mode.
		this.skidding = false;
		if(ny < 0) {
			this.turningLeft = true;
			this.turningRight = false;
		} else if(ny > 0) {
			this.turningRight = true;
			this.turningLeft = false;
		}

		int signY = this.wheels[2].states[this.frontIndex].y - this.wheels[0].states[this.frontIndex].y > 0 ? 1 : -1;
		int signVx = this.wheels[2].states[this.frontIndex].vx - this.wheels[0].states[this.frontIndex].vx > 0 ? 1 : -1;
		boolean aligned = signY * signVx > 0;
		if(aligned && this.turningRight || !aligned && this.turningLeft) {
			this.drifting = true;
		} else {
			this.drifting = false;
		}

	}

	/**
	 * Runs once per step before integration and changes only velocities, driftAccum, spin, invMass
	 * and steerPhase; it does nothing once crashed.
	 */
	private void updateSteer() {
		if(!this.crashed) {
			int dx = this.wheels[1].states[this.frontIndex].x - this.wheels[2].states[this.frontIndex].x;
			int dy = this.wheels[1].states[this.frontIndex].y - this.wheels[2].states[this.frontIndex].y;
			int len = hypot(dx, dy);
			int nx = (int)(((long)dx << 32) / (long)len >> 16);
			int ny = (int)(((long)dy << 32) / (long)len >> 16);
			// The bound is checked before subtracting, so driftAccum can end up as much as one
			// steerStep below -maxSteerDrift.
			if(this.drifting && this.driftAccum >= -maxSteerDrift) {
				this.driftAccum -= steerStep;
			}

			// Braking clears the drift torque and scales the spin of wheels 1 and 2 by 1 -
			// slipThreshold; any spin under 6553 (0.1), negative spin included, snaps to zero.
			if(this.skidding) {
				this.driftAccum = 0;
				this.wheels[1].states[this.frontIndex].spin = (int)((long)this.wheels[1].states[this.frontIndex].spin * (65536L - (long)slipThreshold) >> 16);
				this.wheels[2].states[this.frontIndex].spin = (int)((long)this.wheels[2].states[this.frontIndex].spin * (65536L - (long)slipThreshold) >> 16);
				if(this.wheels[1].states[this.frontIndex].spin < 6553) {
					this.wheels[1].states[this.frontIndex].spin = 0;
				}

				if(this.wheels[2].states[this.frontIndex].spin < 6553) {
					this.wheels[2].states[this.frontIndex].spin = 0;
				}
			}

			/* Reset all mass factors to base values */
			this.wheels[0].invMass = (int)(11915L * (long)wheelRadiusScale >> 16);
			this.wheels[0].invMass = (int)(11915L * (long)wheelRadiusScale >> 16);
			this.wheels[4].invMass = (int)(18724L * (long)wheelRadiusScale >> 16);
			this.wheels[3].invMass = (int)(18724L * (long)wheelRadiusScale >> 16);
			this.wheels[1].invMass = (int)(43690L * (long)wheelRadiusScale >> 16);
			this.wheels[2].invMass = (int)(11915L * (long)wheelRadiusScale >> 16);
			this.wheels[5].invMass = (int)(14563L * (long)wheelRadiusScale >> 16);
			// Turning shifts the factors. With wheelRadiusScale 20.0, turning left raises wheel 0
			// from 238300 to 374480 and lowers wheel 2 to 201640.
			if(this.turningLeft) {
				this.wheels[0].invMass = (int)(18724L * (long)wheelRadiusScale >> 16);
				this.wheels[4].invMass = (int)(14563L * (long)wheelRadiusScale >> 16);
				this.wheels[3].invMass = (int)(18724L * (long)wheelRadiusScale >> 16);
				this.wheels[1].invMass = (int)(43690L * (long)wheelRadiusScale >> 16);
				this.wheels[2].invMass = (int)(10082L * (long)wheelRadiusScale >> 16);
			} else if(this.turningRight) {
				this.wheels[0].invMass = (int)(18724L * (long)wheelRadiusScale >> 16);
				this.wheels[4].invMass = (int)(18724L * (long)wheelRadiusScale >> 16);
				this.wheels[3].invMass = (int)(14563L * (long)wheelRadiusScale >> 16);
				this.wheels[1].invMass = (int)(26214L * (long)wheelRadiusScale >> 16);
				this.wheels[2].invMass = (int)(11915L * (long)wheelRadiusScale >> 16);
			}

			// The push acts along the axis (nx, ny) from wheel 2 to wheel 1 and along its
			// perpendicular (-ny, nx). Wheels 3 and 4 get opposite perpendicular kicks and wheel 5
			// an axial one, with every sign flipped between left and right.
			if(this.turningLeft || this.turningRight) {
				int negNy = -ny;
				int nxCopy = nx;
				// The push tapers as lateralSpeed nears -speedRange. For example, speedRange 5.0
				// with lateralSpeed -2.5 gives a scale of 0.5, so accelFactor 26214 (0.4) becomes
				// 13107 (0.2); at -5.0 or below no push is applied. steerPhase moves toward 0 by
				// 1638 while above neutral and by 3276 otherwise, clamped at 0.
				if(this.turningLeft && this.lateralSpeed > -speedRange) {
					int scale = 65536;
					if(this.lateralSpeed < 0) {
						scale = (int)(((long)(speedRange - (this.lateralSpeed < 0?-this.lateralSpeed:this.lateralSpeed)) << 32) / (long)speedRange >> 16);
					}

					int accel = (int)((long)accelFactor * (long)scale >> 16);
					int fx = (int)((long)negNy * (long)accel >> 16);
					int fy = (int)((long)nxCopy * (long)accel >> 16);
					int gx = (int)((long)nx * (long)accel >> 16);
					int gy = (int)((long)ny * (long)accel >> 16);
					if(this.steerPhase > 32768) {
						this.steerPhase = this.steerPhase - 1638 < 0 ? 0 : this.steerPhase - 1638;
					} else {
						this.steerPhase = this.steerPhase - 3276 < 0 ? 0 : this.steerPhase - 3276;
					}

					this.wheels[4].states[this.frontIndex].vx -= fx;
					this.wheels[4].states[this.frontIndex].vy -= fy;
					this.wheels[3].states[this.frontIndex].vx += fx;
					this.wheels[3].states[this.frontIndex].vy += fy;
					this.wheels[5].states[this.frontIndex].vx -= gx;
					this.wheels[5].states[this.frontIndex].vy -= gy;
				}

				// Mirror of the left case: it tapers as lateralSpeed nears +speedRange and moves
				// steerPhase toward 65536.
				if(this.turningRight && this.lateralSpeed < speedRange) {
					int scale = 65536;
					if(this.lateralSpeed > 0) {
						scale = (int)(((long)(speedRange - this.lateralSpeed) << 32) / (long)speedRange >> 16);
					}

					int accel = (int)((long)accelFactor * (long)scale >> 16);
					int fx = (int)((long)negNy * (long)accel >> 16);
					int fy = (int)((long)nxCopy * (long)accel >> 16);
					int gx = (int)((long)nx * (long)accel >> 16);
					int gy = (int)((long)ny * (long)accel >> 16);
					if(this.steerPhase > 32768) {
						this.steerPhase = this.steerPhase + 1638 < 65536 ? this.steerPhase + 1638 : 65536;
					} else {
						this.steerPhase = this.steerPhase + 3276 < 65536 ? this.steerPhase + 3276 : 65536;
					}

					this.wheels[4].states[this.frontIndex].vx += fx;
					this.wheels[4].states[this.frontIndex].vy += fy;
					this.wheels[3].states[this.frontIndex].vx -= fx;
					this.wheels[3].states[this.frontIndex].vy -= fy;
					this.wheels[5].states[this.frontIndex].vx += gx;
					this.wheels[5].states[this.frontIndex].vy += gy;
				}

			} else if(this.steerPhase < 26214) {
				this.steerPhase += 3276;
			} else if(this.steerPhase > 39321) {
				this.steerPhase -= 3276;
			} else {
				this.steerPhase = 32768;
			}
		}
	}

	/**
	 * Returns 5 when a sub-step could not be shrunk far enough or wheel 5 has touched, 3 once
	 * crashed, and 4 when wheel 1 is left of the host's minimum x. Otherwise it returns
	 * solveContacts' result: 0, or 1 or 2 on the first over-limit check.
	 */
	public synchronized int step() {
		// Held input is copied into the working flags every step, so updateDrift's values while
		// paused last for this step only.
		this.drifting = this.throttleUp;
		this.skidding = this.throttleDown;
		this.turningLeft = this.steerLeftHeld;
		this.turningRight = this.steerRightHeld;
		if(this.paused) {
			this.updateDrift();
		}

		Canvas2.syncFrame();
		this.updateSteer();
		int result;
		if((result = this.solveContacts(stepLimit)) != 5 && !this.hitGround) {
			if(this.crashed) {
				return 3;
			} else if(this.isLowSpeed()) {
				this.wallHit = false;
				return 4;
			} else {
				return result;
			}
		} else {
			return 5;
		}
	}

	/**
	 * Tests wheel 1's current x against the host's minimum x.
	 */
	public boolean isLowSpeed() {
		return this.wheels[1].states[this.frontIndex].x < this.host.getMinX();
	}

	/**
	 * Reads the back slot, so inside solveContacts it tests the state just integrated, before the
	 * slots swap.
	 */
	public boolean isOverLimit() {
		return this.wheels[1].states[this.backIndex].x > this.host.getMaxX() || this.wheels[2].states[this.backIndex].x > this.host.getMaxX();
	}

	/* Integrates in sub-steps, halving the step whenever a wheel penetrates the ground */
	private int solveContacts(int steps) {
		// impact is captured at entry. The sub-step in which it first becomes true is retried once
		// at half length, after which the call returns 1 if still past the limit or 2 if not.
		boolean wasImpact = this.impact;
		int done = 0;
		int target = steps;

		// done and target are times within the step. Each pass integrates from the current slot
		// into the back slot over target - done, and the back slot is accepted only when no wheel
		// penetrates.
		while(done < steps) {
			this.integrate(target - done);
			int result;
			if(!wasImpact && this.isOverLimit()) {
				result = 3;
			} else {
				result = this.checkCollisions(this.backIndex);
			}

			if(!wasImpact && this.impact) {
				return result == 3 ? 1 : 2;
			}

			// Code 0 means penetration: the end of the sub-step moves halfway back toward done, so
			// done 0 and target 1310 give 655. Once the interval falls below 65, the step gives up
			// with 5.
			if(result == 0) {
				target = done + target >> 1;
				if((target - done < 0?-(target - done):target - done) < 65) {
					return 5;
				}
			} else if(result == 3) {
				this.impact = true;
				target = done + target >> 1;
			} else {
				// Code 1 means touching. resolveCollision adjusts the contact wheel and the check
				// repeats until all wheels are clear (2); a penetration during this loop ends the
				// step with 5. Accepting then swaps the slots and aims for the end of the whole
				// step again.
				if(result == 1) {
					do {
						this.resolveCollision(this.backIndex);
						result = this.checkCollisions(this.backIndex);
						if(result == 0) {
							return 5;
						}
					} while(result != 2);
				}

				done = target;
				target = steps;
				this.frontIndex = this.frontIndex == 1 ? 0 : 1;
				this.backIndex = this.backIndex == 1 ? 0 : 1;
			}
		}

		int distSq;
		// After the step, the squared distance between wheels 1 and 2 must stay between 15.0 and
		// 70.0, a separation of about 3.87 to 8.37 units; they start 7.0 apart, or 49.0 squared.
		// Outside that range the body counts as crashed.
		if((distSq = (int)((long)(this.wheels[1].states[this.frontIndex].x - this.wheels[2].states[this.frontIndex].x) * (long)(this.wheels[1].states[this.frontIndex].x - this.wheels[2].states[this.frontIndex].x) >> 16) + (int)((long)(this.wheels[1].states[this.frontIndex].y - this.wheels[2].states[this.frontIndex].y) * (long)(this.wheels[1].states[this.frontIndex].y - this.wheels[2].states[this.frontIndex].y) >> 16)) < 983040) {
			this.crashed = true;
		}

		if(distSq > 4587520) {
			this.crashed = true;
		}

		return 0;
	}

	/**
	 * Builds the forces for one state slot from gravity and the links, sets wheel 2's torque, and
	 * limits how far any wheel's velocity strays from the mean. It is called twice per integrate,
	 * so driftAccum also decays twice per integrate.
	 */
	private void updateForces(int state) {
		for(int k = 0; k < 6; ++k) {
			Limb w = this.wheels[k];
			GameTimerTask point;
			(point = w.states[state]).forceX = 0;
			point.forceY = 0;
			point.torque = 0;
			// Gravity is divided by invMass here and multiplied by it again in copyPoints, so
			// every wheel falls with the same acceleration whatever its factor. invMass must be
			// nonzero, which needs wheelRadiusScale set by setBike first.
			point.forceY -= (int)(((long)gravityForce << 32) / (long)w.invMass >> 16);
		}

		// Links 0, 1, 5 and 6 touch wheels 1 and 2; once crashed, they are skipped and those
		// wheels move freely. Links 5 and 6 use a strength of 2.0.
		if(!this.crashed) {
			this.applySpring(this.wheels[0], this.points[1], this.wheels[2], state, 65536);
			this.applySpring(this.wheels[0], this.points[0], this.wheels[1], state, 65536);
			this.applySpring(this.wheels[2], this.points[6], this.wheels[4], state, 131072);
			this.applySpring(this.wheels[1], this.points[5], this.wheels[3], state, 131072);
		}

		this.applySpring(this.wheels[0], this.points[2], this.wheels[3], state, 65536);
		this.applySpring(this.wheels[0], this.points[3], this.wheels[4], state, 65536);
		this.applySpring(this.wheels[3], this.points[4], this.wheels[4], state, 65536);
		this.applySpring(this.wheels[5], this.points[8], this.wheels[3], state, 65536);
		this.applySpring(this.wheels[5], this.points[7], this.wheels[4], state, 65536);
		this.applySpring(this.wheels[5], this.points[9], this.wheels[0], state, 65536);
		GameTimerTask rearPoint = this.wheels[2].states[state];
		// With angularDamping 6553 (0.1), a driftAccum of 1000000 falls to about 900009 per call.
		this.driftAccum = (int)((long)this.driftAccum * (65536L - (long)angularDamping) >> 16);
		rearPoint.torque = this.driftAccum;
		// The clamp acts on the slot's existing spin, before integrate adds this torque.
		if(rearPoint.spin > maxAngle) {
			rearPoint.spin = maxAngle;
		}

		if(rearPoint.spin < -maxAngle) {
			rearPoint.spin = -maxAngle;
		}

		int sumX = 0;
		int sumY = 0;

		for(int k = 0; k < 6; ++k) {
			sumX += this.wheels[k].states[state].vx;
			sumY += this.wheels[k].states[state].vy;
		}

		// 393216 is 6.0, so these are the mean velocities of the six wheels.
		int avgX = (int)(((long)sumX << 32) / 393216L >> 16);
		int avgY = (int)(((long)sumY << 32) / 393216L >> 16);
		int len = 0;

		for(int k = 0; k < 6; ++k) {
			int dx = this.wheels[k].states[state].vx - avgX;
			int dy = this.wheels[k].states[state].vy - avgY;
			// A wheel more than 30.0 (1966080) from the mean loses one unit of velocity along its
			// deviation per call, which pulls it back gradually rather than clamping it.
			if((len = hypot(dx, dy)) > 1966080) {
				int ox = (int)(((long)dx << 32) / (long)len >> 16);
				int oy = (int)(((long)dy << 32) / (long)len >> 16);
				this.wheels[k].states[state].vx -= ox;
				this.wheels[k].states[state].vy -= oy;
			}
		}

		// len still holds wheel 5's deviation from the last pass of the loop, whatever its size.
		// It becomes lateralSpeed, signed by wheel 2's height over wheel 0 and by their x velocity
		// difference.
		int signY = this.wheels[2].states[state].y - this.wheels[0].states[state].y >= 0 ? 1 : -1;
		int signVx = this.wheels[2].states[state].vx - this.wheels[0].states[state].vx >= 0 ? 1 : -1;
		if(signY * signVx > 0) {
			this.lateralSpeed = len;
		} else {
			this.lateralSpeed = -len;
		}

	}

	/* Approximates sqrt(a * a + b * b) in 16.16 fixed point */
	public static int hypot(int a, int b) {
		// Uses 0.9834 times the larger plus 0.4307 times the smaller in place of a square root.
		// For (3, 4) that is 4 × 64448 + 3 × 28224 = 342464, about 5.23 against the exact 5.0. The
		// result is 0 only when both inputs are below 2.
		a = a < 0 ? -a : a;
		b = b < 0 ? -b : b;
		int larger;
		int smaller;
		if(b >= a) {
			larger = b;
			smaller = a;
		} else {
			larger = a;
			smaller = b;
		}

		return (int)(64448L * (long)larger >> 16) + (int)(28224L * (long)smaller >> 16);
	}

	/**
	 * The force is stretch times stiffness plus relative speed along the axis (positive when
	 * separating) times damping. It acts along the unit axis from wb to wa, scaled by strength,
	 * and is added to wb and subtracted from wa, so the pair's forces sum to zero. For example,
	 * stiffness 300.0 and a stretch of 0.5 give 150.0 pulling the ends together.
	 */
	private void applySpring(Limb wa, GameTimerTask pair, Limb wb, int state, int strength) {
		GameTimerTask fa = wa.states[state];
		GameTimerTask fb = wb.states[state];
		int dx = fa.x - fb.x;
		int dy = fa.y - fb.y;
		int len;
		// Points under 3 apart (about 0.00005 units) are skipped so the division by len stays
		// bounded. A link keeps its rest length in y, its stiffness in x and its damping along
		// the axis in angle.
		if(((len = hypot(dx, dy)) < 0 ? -len : len) >= 3) {
			int nx = (int)(((long)dx << 32) / (long)len >> 16);
			int ny = (int)(((long)dy << 32) / (long)len >> 16);
			int stretch = len - pair.y;
			int springX = (int)((long)((int)((long)stretch * (long)pair.x >> 16)) * (long)nx >> 16);
			int springY = (int)((long)((int)((long)stretch * (long)pair.x >> 16)) * (long)ny >> 16);
			int damping = (int)((long)((int)((long)nx * (long)(fa.vx - fb.vx) >> 16) + (int)((long)ny * (long)(fa.vy - fb.vy) >> 16)) * (long)pair.angle >> 16);
			int forceX = springX + (int)((long)nx * (long)damping >> 16);
			int forceY = springY + (int)((long)ny * (long)damping >> 16);
			forceX = (int)((long)forceX * (long)strength >> 16);
			forceY = (int)((long)forceY * (long)strength >> 16);
			fa.forceX -= forceX;
			fa.forceY -= forceY;
			fb.forceX += forceX;
			fb.forceY += forceY;
		}

	}

	/**
	 * Writes increments into the target slot rather than positions: x and y become velocity times
	 * scale, and vx and vy become force times invMass times scale. At gravity 25.0 and scale 0.02,
	 * each wheel's vy increment from gravity is about -0.5.
	 */
	private void copyPoints(int from, int to, int scale) {
		for(int k = 0; k < 6; ++k) {
			GameTimerTask source = this.wheels[k].states[from];
			GameTimerTask target;
			(target = this.wheels[k].states[to]).x = (int)((long)source.vx * (long)scale >> 16);
			target.y = (int)((long)source.vy * (long)scale >> 16);
			int massScale = (int)((long)scale * (long)this.wheels[k].invMass >> 16);
			target.vx = (int)((long)source.forceX * (long)massScale >> 16);
			target.vy = (int)((long)source.forceY * (long)massScale >> 16);
		}

	}

	/**
	 * Sets target to base plus half of delta, for position and velocity only; angle, spin and
	 * forces keep their values. target may be the same slot as base. The shifts floor odd negative
	 * values, so -3 >> 1 is -2.
	 */
	private void blendPoints(int target, int base, int delta) {
		for(int k = 0; k < 6; ++k) {
			GameTimerTask result = this.wheels[k].states[target];
			GameTimerTask basePoint = this.wheels[k].states[base];
			GameTimerTask deltaPoint = this.wheels[k].states[delta];
			result.x = basePoint.x + (deltaPoint.x >> 1);
			result.y = basePoint.y + (deltaPoint.y >> 1);
			result.vx = basePoint.vx + (deltaPoint.vx >> 1);
			result.vy = basePoint.vy + (deltaPoint.vy >> 1);
		}

	}

	/**
	 * Two-stage step over dt. Forces at the current slot give increment 2 over dt, and slot 4
	 * becomes current plus half of it. Forces there give increment 3 over dt / 2, and the back
	 * slot becomes current plus half of increment 2 plus half of increment 3. Slots 2, 3 and 4 are
	 * scratch and are overwritten on every call.
	 */
	private void integrate(int dt) {
		this.updateForces(this.frontIndex);
		this.copyPoints(this.frontIndex, 2, dt);
		this.blendPoints(4, this.frontIndex, 2);
		this.updateForces(4);
		this.copyPoints(4, 3, dt >> 1);
		this.blendPoints(4, this.frontIndex, 3);
		this.blendPoints(this.backIndex, this.frontIndex, 2);
		this.blendPoints(this.backIndex, this.backIndex, 3);

		// Only wheels 1 and 2 carry rotation, an angle and a spin rate. Spin
		// grows by spinFactor times torque. Only wheel 2 has a nonzero spinFactor and only its
		// state receives torque, so wheel 1 spins only through contacts.
		for(int k = 1; k <= 2; ++k) {
			GameTimerTask current = this.wheels[k].states[this.frontIndex];
			GameTimerTask next;
			(next = this.wheels[k].states[this.backIndex]).angle = current.angle + (int)((long)dt * (long)current.spin >> 16);
			next.spin = current.spin + (int)((long)dt * (long)((int)((long)this.wheels[k].spinFactor * (long)current.torque >> 16)) >> 16);
		}

	}

	/**
	 * Tests wheels 0, 1, 2 and 5 in that order against the host, skipping 3 and 4; code 2 is
	 * treated as no contact. The first 0 returns at once, while a 1 is remembered and the scan
	 * goes on. The result is therefore 0, 1 or 2, and contactWheel names the last wheel that
	 * touched.
	 */
	private int checkCollisions(int state) {
		int result = 2;
		int pairMax = this.wheels[1].states[state].x < this.wheels[2].states[state].x?this.wheels[2].states[state].x:this.wheels[1].states[state].x;
		int rangeMax = pairMax < this.wheels[5].states[state].x ? this.wheels[5].states[state].x : pairMax;
		int pairMin = this.wheels[1].states[state].x < this.wheels[2].states[state].x?this.wheels[1].states[state].x:this.wheels[2].states[state].x;
		int rangeMin = pairMin < this.wheels[5].states[state].x ? pairMin : this.wheels[5].states[state].x;
		// The host is primed with the x span of wheels 1, 2 and 5, widened by scaleSteps[0] on
		// each side, and with wheel 5's y.
		this.host.prepareCollision(rangeMin - scaleSteps[0], rangeMax + scaleSteps[0], this.wheels[5].states[state].y);
		int dx = this.wheels[1].states[state].x - this.wheels[2].states[state].x;
		int dy = this.wheels[1].states[state].y - this.wheels[2].states[state].y;
		int len = hypot(dx, dy);
		int nx = (int)(((long)dx << 32) / (long)len >> 16);
		int offsetX = -((int)(((long)dy << 32) / (long)len >> 16));
		int offsetY = nx;

		for(int k = 0; k < 6; ++k) {
			if(k != 4 && k != 3) {
				GameTimerTask point = this.wheels[k].states[state];
				// Wheel 0 is tested one unit off its position, along the perpendicular of the axis
				// from wheel 2 to wheel 1, then moved back, so its slot is unchanged by the test;
				// 65536 here is a factor of 1.0.
				if(k == 0) {
					point.x += (int)((long)offsetX * 65536L >> 16);
					point.y += (int)((long)offsetY * 65536L >> 16);
				}

				int contact = this.host.collide(point, this.wheels[k].type);
				if(k == 0) {
					point.x -= (int)((long)offsetX * 65536L >> 16);
					point.y -= (int)((long)offsetY * 65536L >> 16);
				}

				this.contactForceX = this.host.contactX;
				this.contactForceY = this.host.contactY;
				if(k == 5 && contact != 2) {
					this.hitGround = true;
				}

				if(k == 1 && contact != 2) {
					this.wallHit = true;
				}

				if(contact == 1) {
					this.contactWheel = k;
					result = 1;
				} else if(contact == 0) {
					this.contactWheel = k;
					return 0;
				}
			}
		}

		return result;
	}

	/**
	 * First nudges the contact point by 0.05 of the host's contact vector, then splits the
	 * velocity into parts along that vector and across it. The across part and the spin exchange
	 * through the wheel radius, while the along part reverses, scaled by the bounce factor.
	 */
	private void resolveCollision(int state) {
		Limb w;
		GameTimerTask point = (w = this.wheels[this.contactWheel]).states[state];
		point.x += (int)((long)this.contactForceX * 3276L >> 16);
		point.y += (int)((long)this.contactForceY * 3276L >> 16);
		int spinKeep;
		int spinFromSlide;
		int slideFromSpin;
		int slideKeep;
		int bounce;
		// The braking set applies only to wheels 1 and 2 while skidding with spin under 0.1; it
		// uses fixed transfer factors and lowers the keep and bounce factors by brakeOffset.
		if(this.skidding && (this.contactWheel == 2 || this.contactWheel == 1) && point.spin < 6553) {
			spinKeep = steerLimit - brakeOffset;
			spinFromSlide = 13107;
			slideFromSpin = 39321;
			slideKeep = 26214 - brakeOffset;
			bounce = 26214 - brakeOffset;
		} else {
			spinKeep = steerLimit;
			spinFromSlide = gripCoeff;
			slideFromSpin = dampingCoeff;
			slideKeep = frontRollFactor;
			bounce = rearRollFactor;
		}

		// Normalization happens after the nudge, so the nudge uses the vector's raw length.
		int len = hypot(this.contactForceX, this.contactForceY);
		this.contactForceX = (int)(((long)this.contactForceX << 32) / (long)len >> 16);
		this.contactForceY = (int)(((long)this.contactForceY << 32) / (long)len >> 16);
		int vx = point.vx;
		int vy = point.vy;
		int normalSpeed = -((int)((long)vx * (long)this.contactForceX >> 16) + (int)((long)vy * (long)this.contactForceY >> 16));
		int tangentSpeed = -((int)((long)vx * (long)(-this.contactForceY) >> 16) + (int)((long)vy * (long)this.contactForceX >> 16));
		int keptSpin = (int)((long)spinKeep * (long)point.spin >> 16);
		int newSpin = keptSpin - (int)((long)spinFromSlide * (long)((int)(((long)tangentSpeed << 32) / (long)w.radius >> 16)) >> 16);
		int keptSlide = (int)((long)slideKeep * (long)tangentSpeed >> 16);
		int newTangent = keptSlide - (int)((long)slideFromSpin * (long)((int)((long)point.spin * (long)w.radius >> 16)) >> 16);
		// With default tuning, bounce is 19660 (0.3), so a wheel arriving at 10.0 along the normal
		// leaves at 3.0 the other way; level 1 gives 0.5.
		int newNormal = -((int)((long)bounce * (long)normalSpeed >> 16));
		int tangentX = (int)((long)(-newTangent) * (long)(-this.contactForceY) >> 16);
		int tangentY = (int)((long)(-newTangent) * (long)this.contactForceX >> 16);
		int normalX = (int)((long)(-newNormal) * (long)this.contactForceX >> 16);
		int normalY = (int)((long)(-newNormal) * (long)this.contactForceY >> 16);
		point.spin = newSpin;
		point.vx = tangentX + normalX;
		point.vy = tangentY + normalY;
	}

	/**
	 * When off, getSteer and getThrottle drop their smoothed lead and follow point 0 directly.
	 */
	public void setActiveCamera(boolean assist) {
		this.assistEnabled = assist;
	}

	/**
	 * Converts a whole number to 16.16 and sets the lead bound to amount × 10 / 128 units: 128
	 * gives 10.0, the starting value, and 64 gives 5.0.
	 */
	public void setSmoothing(int amount) {
		amount <<= 16;
		this.smoothLimit = (int)(655360L * (long)amount >> 16);
		this.smoothLimit = (int)(((long)this.smoothLimit << 32) / 8388608L >> 16);
	}

	/**
	 * Returns point 0's saved x in pixels (4 per unit) plus a lead that follows velocity. Each
	 * call adds vx / 24 to 0.875 of the old lead, so a steady vx of 6.0 settles at a lead of 2.0,
	 * or 8 pixels, bounded by smoothLimit. Every call advances the filter.
	 */
	public int getSteer() {
		if(this.assistEnabled) {
			this.steerSmooth = (int)(((long)this.savedPoints[0].vx << 32) / 1572864L >> 16) + (int)((long)(this.steerSmooth) * 57344L >> 16);
		} else {
			this.steerSmooth = 0;
		}

		this.steerSmooth = this.steerSmooth < this.smoothLimit?this.steerSmooth:this.smoothLimit;
		this.steerSmooth = this.steerSmooth < -this.smoothLimit?-this.smoothLimit:this.steerSmooth;
		return this.savedPoints[0].x + this.steerSmooth << 2 >> 16;
	}

	/**
	 * Same filter applied to vy for the y coordinate, with its own state in pitchSmooth.
	 */
	public int getThrottle() {
		if(this.assistEnabled) {
			this.pitchSmooth = (int)(((long)this.savedPoints[0].vy << 32) / 1572864L >> 16) + (int)((long)(this.pitchSmooth) * 57344L >> 16);
		} else {
			this.pitchSmooth = 0;
		}

		this.pitchSmooth = this.pitchSmooth < this.smoothLimit?this.pitchSmooth:this.smoothLimit;
		this.pitchSmooth = this.pitchSmooth < -this.smoothLimit?-this.smoothLimit:this.pitchSmooth;
		return this.savedPoints[0].y + this.pitchSmooth << 2 >> 16;
	}

	/**
	 * Asks the host for progress at the larger saved x of wheels 1 and 2, or at point 0's x after
	 * a crash.
	 */
	public int getSpeedLimit() {
		int maxX = this.savedPoints[1].x < this.savedPoints[2].x?this.savedPoints[2].x:this.savedPoints[1].x;
		return this.crashed?this.host.progressAt(this.savedPoints[0].x):this.host.progressAt(maxX);
	}

	/**
	 * Copies the current physics slot into slot five: position and angle for all six wheels,
	 * velocity for wheel 0 only, and spin for wheel 2 only. restoreState locks the same array, so
	 * the two copies do not interleave.
	 */
	public void saveState() {
		synchronized(this.wheels) {
			for(int k = 0; k < 6; ++k) {
				this.wheels[k].states[5].x = this.wheels[k].states[this.frontIndex].x;
				this.wheels[k].states[5].y = this.wheels[k].states[this.frontIndex].y;
				this.wheels[k].states[5].angle = this.wheels[k].states[this.frontIndex].angle;
			}

			this.wheels[0].states[5].vx = this.wheels[0].states[this.frontIndex].vx;
			this.wheels[0].states[5].vy = this.wheels[0].states[this.frontIndex].vy;
			this.wheels[2].states[5].spin = this.wheels[2].states[this.frontIndex].spin;
		}

	}

	/**
	 * Moves slot five into savedPoints for drawing, using the same fields saveState wrote; the
	 * other savedPoints fields keep whatever they held.
	 */
	public void restoreState() {
		synchronized(this.wheels) {
			for(int k = 0; k < 6; ++k) {
				this.savedPoints[k].x = this.wheels[k].states[5].x;
				this.savedPoints[k].y = this.wheels[k].states[5].y;
				this.savedPoints[k].angle = this.wheels[k].states[5].angle;
			}

			this.savedPoints[0].vx = this.wheels[0].states[5].vx;
			this.savedPoints[0].vy = this.wheels[0].states[5].vy;
			this.savedPoints[2].spin = this.wheels[2].states[5].spin;
		}

	}

	/**
	 * Draws two sprites at the midpoints of the segments from point 0 to points 3 and 4, each
	 * turned to its segment's angle, pushed one unit along the perpendicular and moved back 0.5 or
	 * 1.8 units along the axis. Coordinates become pixels as ×4 / 65536.
	 */
	private void drawAxle(Canvas2 canvas, int dirX, int dirY) {
		int upperAngle = Trig.hypotAngle(this.savedPoints[0].x - this.savedPoints[3].x, this.savedPoints[0].y - this.savedPoints[3].y);
		int lowerAngle = Trig.hypotAngle(this.savedPoints[0].x - this.savedPoints[4].x, this.savedPoints[0].y - this.savedPoints[4].y);
		int upperX = (this.savedPoints[0].x >> 1) + (this.savedPoints[3].x >> 1);
		int upperY = (this.savedPoints[0].y >> 1) + (this.savedPoints[3].y >> 1);
		int lowerX = (this.savedPoints[0].x >> 1) + (this.savedPoints[4].x >> 1);
		int lowerY = (this.savedPoints[0].y >> 1) + (this.savedPoints[4].y >> 1);
		int perpX = -dirY;
		int perpY = dirX;
		upperX += (int)(65536L * (long)perpX >> 16) - (int)(32768L * (long)dirX >> 16);
		upperY += (int)(65536L * (long)perpY >> 16) - (int)(32768L * (long)dirY >> 16);
		lowerX += (int)(65536L * (long)perpX >> 16) - (int)(117964L * (long)dirX >> 16);
		lowerY += (int)(65536L * (long)perpY >> 16) - (int)(117964L * (long)dirY >> 16);
		lowerX = lowerX << 2 >> 16;
		lowerY = lowerY << 2 >> 16;
		canvas.drawLowerSprite(lowerX, lowerY, lowerAngle);
		upperX = upperX << 2 >> 16;
		upperY = upperY << 2 >> 16;
		canvas.drawUpperSprite(upperX, upperY, upperAngle);
	}

	private void drawShadow(Canvas2 canvas) {
		int fromX = this.savedPoints[3].x;
		int fromY = this.savedPoints[3].y;
		int toX = this.savedPoints[1].x;
		int toY = this.savedPoints[1].y;
		canvas.setColor(128, 128, 128);
		canvas.drawLine(fromX << 2 >> 16, fromY << 2 >> 16, toX << 2 >> 16, toY << 2 >> 16);
	}

	/**
	 * Picks sprite variants from detailLevel: level 0 uses variant 1 for both wheels, level 1
	 * switches the rear to 0, and levels 2 and 3 use 0 for both.
	 */
	private void drawTrack(Canvas2 canvas) {
		int rearVariant = 1;
		int frontVariant = 1;
		switch(detailLevel) {
		case 1:
			rearVariant = 0;
			break;
		case 2:
		case 3:
			frontVariant = 0;
			rearVariant = 0;
		}

		int rearX = this.savedPoints[2].x << 2 >> 16;
		int rearY = this.savedPoints[2].y << 2 >> 16;
		int frontX = this.savedPoints[1].x << 2 >> 16;
		int frontY = this.savedPoints[1].y << 2 >> 16;
		canvas.drawWheelSprite(rearX, rearY, rearVariant);
		canvas.drawWheelSprite(frontX, frontY, frontVariant);
	}

	/**
	 * Both wheels use wheel 1's radius; the spokes are 0.9 of it and the menu's inner ring on
	 * wheel 2 is 0.7.
	 */
	private void drawRings(Canvas2 canvas) {
		int radius = this.wheels[1].radius;
		int spokeLength = (int)((long)radius * 58982L >> 16);
		int innerRadius = (int)((long)radius * 45875L >> 16);
		canvas.setColor(0, 0, 0);
		if(GameApp.inMenu) {
			canvas.drawCircle(this.savedPoints[1].x << 2 >> 16, this.savedPoints[1].y << 2 >> 16, radius + radius << 2 >> 16);
			canvas.drawCircle(this.savedPoints[1].x << 2 >> 16, this.savedPoints[1].y << 2 >> 16, spokeLength + spokeLength << 2 >> 16);
			canvas.drawCircle(this.savedPoints[2].x << 2 >> 16, this.savedPoints[2].y << 2 >> 16, radius + radius << 2 >> 16);
			canvas.drawCircle(this.savedPoints[2].x << 2 >> 16, this.savedPoints[2].y << 2 >> 16, innerRadius + innerRadius << 2 >> 16);
		}

		// The first spoke is (spokeLength, 0) rotated by the wheel's saved angle. Each further
		// spoke is the previous one rotated by a fixed step through the same 2×2 matrix, with
		// prevX keeping the old x so the y update uses it.
		int spokeY = 0;
		int spokeX = spokeLength;
		int cos = Trig.cos(this.savedPoints[1].angle);
		int sin = Trig.sin(this.savedPoints[1].angle);
		int rx = (int)((long)cos * (long)spokeX >> 16) + (int)((long)(-sin) * (long)spokeY >> 16);
		int ry = (int)((long)sin * (long)spokeX >> 16) + (int)((long)cos * (long)spokeY >> 16);
		int stepAngle = 82354;
		int stepCos = Trig.cos(82354);
		int stepSin = Trig.sin(stepAngle);

		int spoke;
		for(spoke = 0; spoke < 5; ++spoke) {
			canvas.drawLine(this.savedPoints[1].x << 2 >> 16, this.savedPoints[1].y << 2 >> 16, this.savedPoints[1].x + rx << 2 >> 16, this.savedPoints[1].y + ry << 2 >> 16);
			int prevX = rx;
			rx = (int)((long)stepCos * (long)rx >> 16) + (int)((long)(-stepSin) * (long)ry >> 16);
			ry = (int)((long)stepSin * (long)prevX >> 16) + (int)((long)stepCos * (long)ry >> 16);
		}

		spokeY = 0;
		spokeX = spokeLength;
		cos = Trig.cos(this.savedPoints[2].angle);
		sin = Trig.sin(this.savedPoints[2].angle);
		rx = (int)((long)cos * (long)spokeX >> 16) + (int)((long)(-sin) * (long)spokeY >> 16);
		ry = (int)((long)sin * (long)spokeX >> 16) + (int)((long)cos * (long)spokeY >> 16);
		stepAngle = 82354;
		stepCos = Trig.cos(82354);
		stepSin = Trig.sin(stepAngle);

		for(spoke = 0; spoke < 5; ++spoke) {
			canvas.drawLine(this.savedPoints[2].x << 2 >> 16, this.savedPoints[2].y << 2 >> 16, this.savedPoints[2].x + rx << 2 >> 16, this.savedPoints[2].y + ry << 2 >> 16);
			int prevX = rx;
			rx = (int)((long)stepCos * (long)rx >> 16) + (int)((long)(-stepSin) * (long)ry >> 16);
			ry = (int)((long)stepSin * (long)prevX >> 16) + (int)((long)stepCos * (long)ry >> 16);
		}

		// Hub dots are red at levels 1 and 2, blue above 2, and absent at 0.
		if(detailLevel > 0) {
			canvas.setColor(255, 0, 0);
			if(detailLevel > 2) {
				canvas.setColor(100, 100, 255);
			}

			canvas.drawCircle(this.savedPoints[2].x << 2 >> 16, this.savedPoints[2].y << 2 >> 16, 4);
			canvas.drawCircle(this.savedPoints[1].x << 2 >> 16, this.savedPoints[1].y << 2 >> 16, 4);
		}

	}

	/**
	 * Places eight joints relative to point 0, from one pose or from two poses blended by
	 * steerPhase, then draws them as sprites while accelerating or as coloured lines otherwise.
	 */
	private void drawWheelLayer(Canvas2 canvas, int dirX, int dirY, int perpX, int perpY) {
		int blendIndex = 0;
		int blend = 65536;
		int baseX = this.savedPoints[0].x;
		int baseY = this.savedPoints[0].y;
		int handX = 0;
		int handY = 0;
		int footX = 0;
		int footY = 0;
		int pedalX = 0;
		int pedalY = 0;
		int kneeX = 0;
		int kneeY = 0;
		int hipX = 0;
		int hipY = 0;
		int neckX = 0;
		int neckY = 0;
		int headX = 0;
		int headY = 0;
		int elbowX = 0;
		int elbowY = 0;
		int[][] pose = null;
		int[][] poseFrom = null;
		int[][] poseTo = null;
		/* Pick the two poses to blend between based on the lean phase */
		if(this.accelerating) {
			if(this.steerPhase < 32768) {
				poseFrom = this.tableB;
				poseTo = this.tableA;
				blend = (int)((long)this.steerPhase * 131072L >> 16);
			} else if(this.steerPhase > 32768) {
				blendIndex = 1;
				poseFrom = this.tableA;
				poseTo = this.tableC;
				blend = (int)((long)(this.steerPhase - 32768) * 131072L >> 16);
			} else {
				pose = this.tableA;
			}
		} else if(this.steerPhase < 32768) {
			poseFrom = this.tableE;
			poseTo = this.tableD;
			blend = (int)((long)this.steerPhase * 131072L >> 16);
		} else if(this.steerPhase > 32768) {
			blendIndex = 1;
			poseFrom = this.tableD;
			poseTo = this.tableF;
			blend = (int)((long)(this.steerPhase - 32768) * 131072L >> 16);
		} else {
			pose = this.tableD;
		}

		for(int joint = 0; joint < this.tableA.length; ++joint) {
			int along;
			int across;
			if(poseFrom != null) {
				// Linear mix per coordinate: from × (1 - blend) + to × blend.
				along = (int)((long)poseFrom[joint][0] * (65536L - (long)blend) >> 16) + (int)((long)poseTo[joint][0] * (long)blend >> 16);
				across = (int)((long)poseFrom[joint][1] * (65536L - (long)blend) >> 16) + (int)((long)poseTo[joint][1] * (long)blend >> 16);
			} else {
				along = pose[joint][0];
				across = pose[joint][1];
			}

			// along scales the perpendicular and across scales the axis, turning pose offsets into
			// world coordinates.
			int px = baseX + (int)((long)perpX * (long)along >> 16) + (int)((long)dirX * (long)across >> 16);
			int py = baseY + (int)((long)perpY * (long)along >> 16) + (int)((long)dirY * (long)across >> 16);
			switch(joint) {
			case 0:
				kneeX = px;
				kneeY = py;
				break;
			case 1:
				hipX = px;
				hipY = py;
				break;
			case 2:
				neckX = px;
				neckY = py;
				break;
			case 3:
				headX = px;
				headY = py;
				break;
			case 4:
				elbowX = px;
				elbowY = py;
				break;
			case 5:
				footX = px;
				footY = py;
				break;
			case 6:
				pedalX = px;
				pedalY = py;
				break;
			case 7:
				handX = px;
				handY = py;
			}
		}

		// With a single pose, blend stays 65536 and blendIndex stays 0, so armScale is tableG row
		// 1 (32768).
		int armScale = (int)((long)(this.tableG[blendIndex][0]) * (65536L - (long)blend) >> 16) + (int)((long)(this.tableG[blendIndex + 1][0]) * (long)blend >> 16);
		if(this.accelerating) {
			// The sprite path passes coordinates multiplied by 4 but still in 16.16, while the
			// line path below shifts them down to whole pixels.
			canvas.drawBodySegment(footX << 2, footY << 2, kneeX << 2, kneeY << 2, 1);
			canvas.drawBodySegment(kneeX << 2, kneeY << 2, hipX << 2, hipY << 2, 1);
			canvas.drawScaledSegment(hipX << 2, hipY << 2, neckX << 2, neckY << 2, 2, armScale);
			canvas.drawBodySegment(neckX << 2, neckY << 2, elbowX << 2, elbowY << 2, 0);
			int headAngle = Trig.hypotAngle(dirX, dirY);
			// Leaning past neutral turns the head sprite by a fixed extra angle.
			if(this.steerPhase > 32768) {
				headAngle += 20588;
			}

			canvas.drawHeadSprite(headX << 2 >> 16, headY << 2 >> 16, headAngle);
		} else {
			canvas.setColor(0, 0, 0);
			canvas.drawLine(footX << 2 >> 16, footY << 2 >> 16, kneeX << 2 >> 16, kneeY << 2 >> 16);
			canvas.drawLine(kneeX << 2 >> 16, kneeY << 2 >> 16, hipX << 2 >> 16, hipY << 2 >> 16);
			canvas.setColor(0, 0, 128);
			canvas.drawLine(hipX << 2 >> 16, hipY << 2 >> 16, neckX << 2 >> 16, neckY << 2 >> 16);
			canvas.drawLine(neckX << 2 >> 16, neckY << 2 >> 16, elbowX << 2 >> 16, elbowY << 2 >> 16);
			canvas.drawLine(elbowX << 2 >> 16, elbowY << 2 >> 16, handX << 2 >> 16, handY << 2 >> 16);
			int headRadius = 65536;
			canvas.setColor(156, 0, 0);
			canvas.drawCircle(headX << 2 >> 16, headY << 2 >> 16, headRadius + headRadius << 2 >> 16);
		}

		canvas.setColor(0, 0, 0);
		canvas.drawPoint(handX << 2 >> 16, handY << 2 >> 16);
		canvas.drawPoint(pedalX << 2 >> 16, pedalY << 2 >> 16);
	}

	/**
	 * Builds frame points from wheel 2, point 0, points 3 and 4 and wheel 1 using the body's axis
	 * and perpendicular, then joins them with grey lines; the lines reaching the two wheels are
	 * left out once crashed.
	 */
	private void drawWheel(Canvas2 canvas, int dirX, int dirY, int perpX, int perpY) {
		int rearX = this.savedPoints[2].x;
		int rearY = this.savedPoints[2].y;
		int rearUpX = rearX + (int)((long)perpX * 32768L >> 16);
		int rearUpY = rearY + (int)((long)perpY * 32768L >> 16);
		int rearDownX = rearX - (int)((long)perpX * 32768L >> 16);
		int rearDownY = rearY - (int)((long)perpY * 32768L >> 16);
		int seatX = this.savedPoints[0].x + (int)((long)dirX * 32768L >> 16);
		int seatY = this.savedPoints[0].y + (int)((long)dirY * 32768L >> 16);
		int frameX = seatX - (int)((long)dirX * 131072L >> 16);
		int frameY = seatY - (int)((long)dirY * 131072L >> 16);
		int frameUpX = frameX + (int)((long)perpX * 65536L >> 16);
		int frameUpY = frameY + (int)((long)perpY * 65536L >> 16);
		int tankX = frameX + (int)((long)dirX * 49152L >> 16) + (int)((long)perpX * 49152L >> 16);
		int tankY = frameY + (int)((long)dirY * 49152L >> 16) + (int)((long)perpY * 49152L >> 16);
		int engineX = frameX + (int)((long)perpX * 32768L >> 16);
		int engineY = frameY + (int)((long)perpY * 32768L >> 16);
		int frontX = this.savedPoints[1].x;
		int frontY = this.savedPoints[1].y;
		int steerX = this.savedPoints[4].x - (int)((long)dirX * 49152L >> 16);
		int steerY = this.savedPoints[4].y - (int)((long)dirY * 49152L >> 16);
		int steerBackX = steerX - (int)((long)perpX * 32768L >> 16);
		int steerBackY = steerY - (int)((long)perpY * 32768L >> 16);
		int barX = steerX - (int)((long)dirX * 131072L >> 16) + (int)((long)perpX * 16384L >> 16);
		int barY = steerY - (int)((long)dirY * 131072L >> 16) + (int)((long)perpY * 16384L >> 16);
		int forkX = this.savedPoints[3].x;
		int forkY = this.savedPoints[3].y;
		int forkUpX = forkX + (int)((long)perpX * 32768L >> 16);
		int forkUpY = forkY + (int)((long)perpY * 32768L >> 16);
		int forkTopX = forkX + (int)((long)perpX * 114688L >> 16) - (int)((long)dirX * 32768L >> 16);
		int forkTopY = forkY + (int)((long)perpY * 114688L >> 16) - (int)((long)dirY * 32768L >> 16);
		canvas.setColor(50, 50, 50);
		canvas.drawCircle(engineX << 2 >> 16, engineY << 2 >> 16, 32768 + 32768 << 2 >> 16);
		if(!this.crashed) {
			canvas.drawLine(rearUpX << 2 >> 16, rearUpY << 2 >> 16, frameUpX << 2 >> 16, frameUpY << 2 >> 16);
			canvas.drawLine(rearDownX << 2 >> 16, rearDownY << 2 >> 16, frameX << 2 >> 16, frameY << 2 >> 16);
		}

		canvas.drawLine(seatX << 2 >> 16, seatY << 2 >> 16, frameX << 2 >> 16, frameY << 2 >> 16);
		canvas.drawLine(seatX << 2 >> 16, seatY << 2 >> 16, forkX << 2 >> 16, forkY << 2 >> 16);
		canvas.drawLine(tankX << 2 >> 16, tankY << 2 >> 16, forkUpX << 2 >> 16, forkUpY << 2 >> 16);
		canvas.drawLine(forkUpX << 2 >> 16, forkUpY << 2 >> 16, forkTopX << 2 >> 16, forkTopY << 2 >> 16);
		if(!this.crashed) {
			canvas.drawLine(forkX << 2 >> 16, forkY << 2 >> 16, frontX << 2 >> 16, frontY << 2 >> 16);
			canvas.drawLine(forkTopX << 2 >> 16, forkTopY << 2 >> 16, frontX << 2 >> 16, frontY << 2 >> 16);
		}

		canvas.drawLine(frameUpX << 2 >> 16, frameUpY << 2 >> 16, steerBackX << 2 >> 16, steerBackY << 2 >> 16);
		canvas.drawLine(tankX << 2 >> 16, tankY << 2 >> 16, steerX << 2 >> 16, steerY << 2 >> 16);
		canvas.drawLine(steerX << 2 >> 16, steerY << 2 >> 16, barX << 2 >> 16, barY << 2 >> 16);
		canvas.drawLine(steerBackX << 2 >> 16, steerBackY << 2 >> 16, barX << 2 >> 16, barY << 2 >> 16);
	}

	/**
	 * The axis is the unit vector from point 4 to point 3. If the two coincide, it stays (0, 0),
	 * and every offset oriented by it shrinks to zero.
	 */
	public void draw(Canvas2 canvas) {
		canvas.beginDraw();
		int dx = this.savedPoints[3].x - this.savedPoints[4].x;
		int dy = this.savedPoints[3].y - this.savedPoints[4].y;
		int len;
		if((len = hypot(dx, dy)) != 0) {
			dx = (int)(((long)dx << 32) / (long)len >> 16);
			dy = (int)(((long)dy << 32) / (long)len >> 16);
		}

		int perpX = -dy;
		int perpY = dx;
		// After a crash, the host cursor follows the x span of points 3 and 4, sorted so the
		// smaller comes first.
		if(this.crashed) {
			int maxX = this.savedPoints[4].x;
			int minX = this.savedPoints[3].x;
			if(minX >= maxX) {
				int swap = minX;
				minX = maxX;
				maxX = swap;
			}

			this.host.view.setCursor(minX, maxX);
		}

		if(Context.markerVisible) {
			this.host.drawMarker(canvas, this.savedPoints[0].x, this.savedPoints[0].y);
		}

		// reversing changes the drawing: it adds the axle sprites, colours the disc red and skips
		// the frame from drawWheel.
		if(this.reversing) {
			this.drawAxle(canvas, dx, dy);
		}

		if(!GameApp.inMenu) {
			this.drawTrack(canvas);
		}

		this.drawRings(canvas);
		if(this.reversing) {
			canvas.setColor(170, 0, 0);
		} else {
			canvas.setColor(50, 50, 50);
		}

		int frontX = this.savedPoints[1].x << 2 >> 16;
		int frontY = this.savedPoints[1].y << 2 >> 16;
		int angle = Trig.hypotAngle(dx, dy);
		// Disc at wheel 1 with radius scaleSteps[0] in pixels: 1.75 × 4 = 7.
		canvas.drawDisc(frontX, frontY, scaleSteps[0] << 2 >> 16, angle);
		if(!this.crashed) {
			this.drawShadow(canvas);
		}

		this.drawWheelLayer(canvas, dx, dy, perpX, perpY);
		if(!this.reversing) {
			this.drawWheel(canvas, dx, dy, perpX, perpY);
		}

		this.host.drawOverlay(canvas);
	}

	/**
	 * Repeats the static initializer, so the class can be set up again after
	 * staticSuperCleaningRoutine.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("eq");
		scaleSteps = new int[] {114688, 65536, 32768};
		detailLevel = 0;
	}

	/**
	 * After this, scaleSteps is null and wheelRadiusScale is 0. staticClinitSuperClone and
	 * setBike must run again before constructing or stepping.
	 */
	public static void staticSuperCleaningRoutine() {
		stepLimit = 0;
		gravityForce = 0;
		steerLimit = 0;
		gripCoeff = 0;
		dampingCoeff = 0;
		frontRollFactor = 0;
		rearRollFactor = 0;
		wheelRadiusScale = 0;
		springRate = 0;
		antiRollRate = 0;
		scaleSteps = null;
		maxAngle = 0;
		angularDamping = 0;
		maxSteerDrift = 0;
		steerStep = 0;
		slipThreshold = 0;
		brakeOffset = 0;
		accelFactor = 0;
		speedRange = 0;
		detailLevel = 0;
	}
}

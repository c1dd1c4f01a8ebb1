/*
 * Simulates a pool of balls with Box2D and draws each ball as a textured quad cut from a strip of
 * frames. create builds the texture, shader, quad mesh, world and balls. resize must follow it: it
 * sizes the camera, uploads the projection, rebuilds the walls and scatters the balls. render
 * steps the physics, turns the accelerometer into gravity, applies tap impulses and draws. Fast
 * contacts and near taps set a ball's knock-out strength, which counts down each drawn frame and
 * shows the knocked-out frame until it reaches zero.
 */
package galnelin.wallpapers.pool;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;

import galnelin.wallpapers.Toy;

public class PoolToy extends Toy implements ContactListener {

    /**
     * World units per density-independent pixel: 1080 px at density 3 is 360 dp, which gives 7.2
     * units.
     */
    private static final float VIEWPORT_SCALE = .02f;
    /**
     * A count of drawn frames: full strength after a fast contact, half (30) after a near tap.
     */
    private static final float KO_MAX_STRENGTH = 60;

    /**
     * Remembers the last size so a repeated resize to the same size does nothing.
     */
    private int width, height;
    private OrthographicCamera camera;
    private Mesh mesh;
    private ShaderProgram program;
    private Texture texture;

    protected World world;
    private Box2DDebugRenderer debugRenderer;
    private Body boundsBody;

    /**
     * Scratch objects reused every frame instead of allocating new ones.
     */
    private Matrix4 matrix4;
    private Vector2 vector2;

    /**
     * Must be set by a subclass before create loads it.
     */
    protected String texturePath;

    protected boolean allowKO = false;
    /**
     * Rewritten by offsetChange, so taps push balls only while the home screen rests on a page.
     */
    protected boolean allowHit = true;
    /**
     * Equal-width frames laid side by side in the texture; the last is the power-save frame and,
     * with allowKO, the one before it is the knocked-out frame.
     */
    protected int frameNumber;
    protected int ballNumber = 50;
    protected float ballSize = .8f;

    public Array<Body> bodies = new Array<Body>();
    private float xOffsetCurrent;

    @Override
    public void create() {
        texture = new Texture(Gdx.files.internal(texturePath));

        matrix4 = new Matrix4();
        vector2 = new Vector2();

        camera = new OrthographicCamera();
        program = new ShaderProgram(Gdx.files.internal("ball/ball-vertex.glsl").readString(),
                Gdx.files.internal("ball/ball-fragment.glsl").readString());
        if (!program.isCompiled())
            throw new IllegalArgumentException("Error compiling program: " + program.getLog());

        program.begin();
        // Binds the texture to unit 0, which the sampler uniform then points at.
        texture.bind(0); // To be active.
        program.setUniformi("u_texture", 0);
        program.end();

        mesh = new Mesh(true, 4, 6, VertexAttribute.Position(), VertexAttribute.TexCoords(0));
        // Each vertex is x, y, z, u, v for a square from -1 to 1; v runs from 1 at the bottom to 0
        // at the top.
        mesh.setVertices(new float[]{-1, -1, 0, 0, 1, 1, -1, 0, 1, 1, 1, 1, 0, 1, 0, -1, 1, 0, 0, 0});
        mesh.setIndices(new short[]{0, 1, 2, 2, 3, 0});
        // render binds the mesh once before drawing every ball, so per-call binding is turned off.
        mesh.setAutoBind(false);

        // The gravity set here is replaced every frame from the accelerometer.
        world = new World(new Vector2(0, -10), true /* Sleep physics. */);
        world.setContactListener(this); // Knocks out balls on fast collisions.

        for (int i = 0; i < ballNumber; i++) {
            Body body = createBody();
            // A sleeping body would ignore tilt changes until something woke it.
            body.setSleepingAllowed(false);
            body.setUserData(new BallData());
            bodies.add(body);
        }
    }

    public void createBounds() {
        // Destroying the old body also removes its four wall fixtures.
        if (boundsBody != null) // On resize destroy old bounds.
            world.destroyBody(boundsBody);

        BodyDef boundsDef = new BodyDef();
        boundsBody = world.createBody(boundsDef);

        float hWidth = camera.viewportWidth * .5f;
        float hHeight = camera.viewportHeight * .5f;
        PolygonShape polygonShape = new PolygonShape();

        // Walls just outside the bottom, top, left and right screen edges.
        polygonShape.setAsBox(hWidth, 1, new Vector2(0, -hHeight - 1), 0);
        // Each wall is 2 units thick and centered 1 unit beyond an edge, so its inner face lies on
        // the screen edge; density 0 on a static body.
        boundsBody.createFixture(polygonShape, 0);

        polygonShape.setAsBox(hWidth, 1, new Vector2(0, hHeight + 1), 0);
        boundsBody.createFixture(polygonShape, 0);

        // The side walls are rotated a quarter turn so their half-length hHeight runs vertically.
        polygonShape.setAsBox(hHeight, 1, new Vector2(-hWidth - 1, 0), MathUtils.HALF_PI);
        boundsBody.createFixture(polygonShape, 0);

        polygonShape.setAsBox(hHeight, 1, new Vector2(hWidth + 1, 0), MathUtils.HALF_PI);
        boundsBody.createFixture(polygonShape, 0);

        polygonShape.dispose();
    }

    public Body createBody() {
        BodyDef def = new BodyDef();
        def.type = BodyDef.BodyType.DynamicBody;
        Body body = world.createBody(def);
        CircleShape shape = new CircleShape();
        shape.setRadius(ballSize * .5f);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.restitution = .25f; // Make it bounce a little bit.
        fixtureDef.density = 1;
        fixtureDef.shape = shape;
        body.createFixture(fixtureDef);
        shape.dispose();
        return body;
    }

    @Override
    public void resize(int width, int height) {
        // The first call always passes, because both fields start at 0.
        if (this.width == width && this.height == height) return; // Only on new resolution.

        this.width = width;
        this.height = height;

        camera.viewportWidth = width * VIEWPORT_SCALE / Gdx.graphics.getDensity();
        camera.viewportHeight = height * VIEWPORT_SCALE / Gdx.graphics.getDensity();
        camera.update();

        program.begin();
        program.setUniformMatrix("u_projViewMatrix", camera.combined);
        program.end();

        createBounds();

        // Places each ball uniformly within the viewport with a random angle between -π and π.
        for (Body body : bodies) {
            body.setTransform(
                    ((float) Math.random() * 2 - 1) * camera.viewportWidth * .5f,
                    ((float) Math.random() * 2 - 1) * camera.viewportHeight * .5f,
                    ((float) Math.random() * 2 - 1) * MathUtils.PI
            );
        }
    }

    @Override
    public void render() {
        if (!powerSave) {
            // A fixed 0.02 s step per frame with one velocity and one position iteration; in power
            // save the balls stay frozen.
            world.step(.02f, 1, 1);
        }

        // Rotate the accelerometer readings into the current screen orientation.
        Vector2 gravity = world.getGravity();
        // getRotation gives 0, 90, 180 or 270 degrees, converted here to radians.
        float gravityAngle = Gdx.input.getRotation() / 180f * MathUtils.PI;
        // At rotation 0 this is (-ax, -ay); a phone held upright reads ay ≈ 9.8, so gravity is
        // about (0, -9.8).
        gravity.set(
                -Gdx.input.getAccelerometerX() * (float) Math.cos(gravityAngle) +
                        Gdx.input.getAccelerometerY() * (float) Math.sin(gravityAngle),
                -Gdx.input.getAccelerometerX() * (float) Math.sin(gravityAngle) -
                        Gdx.input.getAccelerometerY() * (float) Math.cos(gravityAngle)
        );
        // Clamps strong shakes to a magnitude of 15.
        if (gravity.len() > 15) gravity.setLength(15);
        world.setGravity(gravity);

        if (allowHit && Gdx.input.justTouched()) {
            for (Body body : bodies) {
                // Touch position in world coordinates.
                float lx = (Gdx.input.getX() - Gdx.graphics.getWidth() * .5f) * VIEWPORT_SCALE / Gdx.graphics.getDensity();
                // The camera is centered at the origin, so the screen center maps to (0, 0); y is
                // negated because screen y grows downward.
                float ly = -((Gdx.input.getY() - Gdx.graphics.getHeight() * .5f) * VIEWPORT_SCALE) / Gdx.graphics.getDensity();
                vector2.set(body.getPosition());
                vector2.sub(lx, ly);
                // The push falls linearly from full at the touch point to nothing at 5 units, and
                // its direction points away from the touch; within 2.5 units a ball also gets half
                // knock-out strength.
                float impulse = Math.max(1 - vector2.len() * .2f, 0);
                vector2.nor();
                vector2.scl(20 * impulse);
                if (impulse > .5f) {
                    ((BallData) body.getUserData()).koStrength = KO_MAX_STRENGTH / 2;
                }
                body.applyLinearImpulse(vector2, body.getWorldCenter(), true);
            }
        }

        Gdx.gl.glClearColor(themeColor.r, themeColor.g, themeColor.b, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        program.begin();
        mesh.bind(program);
        for (int i = 0; i < bodies.size; i++) {
            Body body = bodies.get(i);
            // Rotates, then translates, then scales the unit quad to a half size of 0.44, so the
            // drawn ball is 0.88 across against a 0.8 physics diameter.
            matrix4.setToRotationRad(Vector3.Z, body.getAngle());
            matrix4.setTranslation(body.getPosition().x, body.getPosition().y, 0);
            matrix4.scale(ballSize * .55f, ballSize * .55f, ballSize * .55f);
            program.setUniformMatrix("u_transformMatrix", matrix4);

            float frame;
            if (powerSave) {
                frame = frameNumber - 1;
            } else if (allowKO) {
                BallData ballData = (BallData) body.getUserData();
                // Counts down once per drawn frame and floors at zero; after a fast contact, 60
                // frames.
                ballData.koStrength -= 1;
                ballData.koStrength = Math.max(0, ballData.koStrength);
                if (ballData.koStrength != 0) {
                    // Knocked-out frame.
                    frame = frameNumber - 2;
                } else {
                    // With 5 frames, balls cycle through frames 0 to 2 by index, frame 3 is
                    // knocked out and frame 4 is power save.
                    frame = i % (frameNumber - 2);
                }
            } else {
                frame = i % frameNumber;
            }
            // Passes the frame's start and width as fractions of the texture width; frame 2 of 5
            // gives (0.4, 0, 0.2, 1).
            program.setUniformf("u_frame", frame / frameNumber, 0, 1f / frameNumber, 1);
            // 4 is GL_TRIANGLES, drawing the six indices as two triangles.
            mesh.render(program, 4);
        }
        program.end();

        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    @Override
    public void dispose() {
        mesh.dispose();
        program.dispose();
        texture.dispose();
        world.dispose();
    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {

    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {

    }

    /**
     * Either body moving faster than 10 units per second gets full knock-out strength; walls have
     * no BallData and are skipped.
     */
    @Override
    public void beginContact(Contact contact) {
        float contactSpeed = 10;

        Body bodyA = contact.getFixtureA().getBody();
        if (bodyA.getUserData() instanceof BallData && bodyA.getLinearVelocity().len() > contactSpeed) {
            ((BallData) bodyA.getUserData()).koStrength = KO_MAX_STRENGTH;
        }

        Body bodyB = contact.getFixtureB().getBody();
        if (bodyB.getUserData() instanceof BallData && bodyB.getLinearVelocity().len() > contactSpeed) {
            ((BallData) bodyB.getUserData()).koStrength = KO_MAX_STRENGTH;
        }
    }

    @Override
    public void endContact(Contact contact) {

    }

    @Override
    public void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        // A step of 0 is treated as 1 so the division below stays finite.
        if (xOffsetStep == 0) xOffsetStep = 1;
        for (Body b : bodies) {
            // Pushes balls against the scroll, in proportion to pages moved: going from 0 to 0.25
            // with a step of 0.25 gives a force of -1000 in x on each ball.
            b.applyForceToCenter((xOffsetCurrent - xOffset) / xOffsetStep * 1000,
                    0, true);
        }
        xOffsetCurrent = xOffset;
        allowHit = xOffsetCurrent % xOffsetStep == 0;
    }

    /**
     * Per-ball state stored as the body's user data.
     */
    class BallData {
        public float koStrength = 0;
    }
}

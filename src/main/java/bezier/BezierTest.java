/*
 * Opens a fixed 600 by 600 window with a JOGL panel where a Bezier curve is drawn, edited with the
 * mouse and shadowed by a block moved with the arrow keys. Swing delivers mouse and key events. A
 * thread started in the constructor polls the key state about 60 times a second, moves the block
 * and requests repaints. display draws the curve, the drag line and the shadow with one shader,
 * then the block with another. Mouse edits go to GLBezier, which rebuilds its buffers at once, so
 * the next repaint shows them.
 */
package bezier;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.FloatBuffer;

import javax.media.opengl.GL2ES2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.awt.GLJPanel;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class BezierTest extends JFrame implements GLEventListener, KeyListener, Runnable {

	static private final Dimension PANEL_SIZE = new Dimension(600, 600);
	private GLJPanel canvas;
	private GLUniformShader shader;
	private GLColorShader colors;
	private GLBezier bezier;
	private GLTriangle block;

	public BezierTest() {
		super();
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		shader = new GLUniformShader();
		colors = new GLColorShader();
		bezier = new GLBezier();
		block = new GLTriangle();
		//canvas
		canvas = new GLJPanel();
		canvas.addMouseListener(mouseAdapter);
		canvas.addMouseMotionListener(mouseAdapter);
		canvas.addKeyListener(this);
		canvas.addGLEventListener(this);
		canvas.setPreferredSize(PANEL_SIZE);
		getContentPane().add(canvas);
		//layout
		setResizable(false);
		canvas.setFocusable(true);
		// With traversal keys disabled, keys such as Tab reach keyPressed instead of moving focus.
		canvas.setFocusTraversalKeysEnabled(false);
		canvas.requestFocus();
		new Thread(this).start();
		pack();
	}

	public static void main(String[] args) {
		new BezierTest().setVisible(true);
	}

	@Override
	public void init(GLAutoDrawable drawable) {
		GL2ES2 gl2es2 = drawable.getGL().getGL2ES2();
		gl2es2.glDisable(GL2ES2.GL_CULL_FACE);
		gl2es2.glEnable(GL2ES2.GL_BLEND);
		gl2es2.glClearColor(0.8f, 0.8f, 0.5f, 1.0f);
		gl2es2.glClearStencil(0);
		gl2es2.glClearDepth(1.0f);
		gl2es2.glDepthFunc(GL2ES2.GL_LEQUAL);
		// One for the source and one minus source alpha for the destination, which is blending for
		// premultiplied-alpha colors.
		gl2es2.glBlendFunc(GL2ES2.GL_ONE, GL2ES2.GL_ONE_MINUS_SRC_ALPHA);
		try {
			shader.load(gl2es2);
			colors.load(gl2es2);
		}
		catch (Exception exception) {
			exception.printStackTrace();
			// If either shader fails to load, the program ends.
			System.exit(0);
		}
	}

	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		GL2ES2 gl2es2 = drawable.getGL().getGL2ES2();
		shader.bind(gl2es2);
		// Both shaders get the same orthographic projection spanning the panel in pixels, so
		// coordinates from toWorldSpace match what is drawn.
		shader.setProjection(
			GLMatrix.makeOrthographic(x, x + width, y, y + height, -10.0f, 10.0f));
		shader.setModelview(GLMatrix.makeIdentity());
		shader.unbind();
		colors.bind(gl2es2);
		colors.setProjection(
			GLMatrix.makeOrthographic(x, x + width, y, y + height, -10.0f, 10.0f));
		colors.setModelview(GLMatrix.makeIdentity());
		colors.unbind();
		gl2es2.glViewport(x, y, width, height);
	}

	@Override
	public void display(GLAutoDrawable drawable) {
		GL2ES2 gl2es2 = drawable.getGL().getGL2ES2();
		gl2es2.glClear(
			GL2ES2.GL_COLOR_BUFFER_BIT |
			GL2ES2.GL_DEPTH_BUFFER_BIT |
			GL2ES2.GL_STENCIL_BUFFER_BIT);
		shader.bind(gl2es2);
		bezier.draw(shader);
		mouseAdapter.draw(shader);
		// The shadow is cast from the block's current position, so it is rebuilt on every frame.
		bezier.drawShadow(shader, block.x, block.y);
		shader.unbind();
		colors.bind(gl2es2);
		block.draw(colors);
		colors.unbind();
	}

	@Override
	public void dispose(GLAutoDrawable drawable) {
	}

	/**
	 * AWT y grows downward while the projection's y grows upward, so y is flipped against the
	 * fixed panel height. Example: (100, 50) maps to (100, 550).
	 */
	public float[] toWorldSpace(Point point) {
		float[] worldPos = new float[2];
		worldPos[0] = (float) point.getX();
		worldPos[1] = PANEL_SIZE.height - (float) point.getY();
		return worldPos;
	}

	private GLMouseAdapter mouseAdapter = new GLMouseAdapter();

	private class GLMouseAdapter extends MouseAdapter {

		/**
		 * Two points, the projection on the curve followed by the cursor, forming one GL_LINES
		 * segment.
		 */
		private FloatBuffer lineBuffer = GLBuffer.makeFloatBuffer(4 * 2);
		private boolean active = false;
		private boolean isAnchor = true;
		private int index = -1;

		@Override
		public void mousePressed(MouseEvent event) {
			float param;
			float[] worldPos = toWorldSpace(event.getPoint());
			int modifiersEx = event.getModifiersEx();
			// Alt-click inserts an anchor at the clicked curve parameter, but only when that
			// parameter has a fractional part.
			if ((modifiersEx & InputEvent.ALT_DOWN_MASK) != 0) {
				param = bezier.getProjection(worldPos[0], worldPos[1]);
				if (param != (int) param) {
					bezier.insertAnchor(param);
					canvas.repaint();
				}
			}
			else if ((modifiersEx & InputEvent.META_DOWN_MASK) != 0) {
				// Meta-click shows the line from the cursor to its projection on the curve until
				// the button is released.
				active = true;
				recalculateLine(worldPos[0], worldPos[1]);
				canvas.repaint();
			}
			else {
				isAnchor = true;
				// Anchors win over handles. 25 is a squared distance, a 5-pixel pick radius. index
				// stays -1 when neither is hit, and then drags do nothing.
				index = bezier.nearestAnchor(worldPos[0], worldPos[1], 25f);
				if (index == -1) {
					index = bezier.nearestTangent(worldPos[0], worldPos[1], 25f);
					isAnchor = false;
				}
			}
		}

		@Override
		public void mouseDragged(MouseEvent event) {
			float[] worldPos = toWorldSpace(event.getPoint());
			if (index != -1) {
				if (isAnchor) {
					bezier.setAnchor(index, worldPos[0], worldPos[1]);
				}
				else {
					bezier.setTangent(index, worldPos[0], worldPos[1], false);
				}
				canvas.repaint();
			}
			if (active) {
				recalculateLine(worldPos[0], worldPos[1]);
				canvas.repaint();
			}
		}

		private void recalculateLine(float x, float y) {
			// Rewinds before writing so the buffer fills from the start, and again after so it is
			// read from the start.
			lineBuffer.position(0);
			float projection = bezier.getProjection(x, y);
			float[] point = new float[2];
			bezier.getPoint(projection, point, 0);
			lineBuffer.put(point, 0, 2);
			lineBuffer.put(x);
			lineBuffer.put(y);
			lineBuffer.position(0);
		}

		@Override
		public void mouseReleased(MouseEvent event) {
			// Releasing ends any drag and hides the line.
			index = -1;
			active = false;
			canvas.repaint();
		}

		public void draw(GLUniformShader shader) {
			if (!active) {
				return;
			}
			shader.setColor(new float[] {0.0f, 0.5f, 0.0f, 1.0f});
			shader.loadPositions(lineBuffer, 2);
			shader.drawArrays(GL2ES2.GL_LINES, 0, 2);
		}
	}

	public static final float STEP = 4f;
	@Override
	public void run() {
		// Loops until Escape; each pass sleeps for whatever remains of 16 ms, which keeps it near
		// 60 passes per second.
		for (;;) {
			long ms = System.currentTimeMillis();
			poll();
			if (keyDown(KeyEvent.VK_ESCAPE)) {
				System.exit(0);
			}
			if (keyDown(KeyEvent.VK_UP)) {
				block.translate(0f, STEP);

			}
			if (keyDown(KeyEvent.VK_DOWN)) {
				block.translate(0f, -STEP);
			}
			if (keyDown(KeyEvent.VK_LEFT)) {
				block.translate(-STEP, 0f);
			}
			if (keyDown(KeyEvent.VK_RIGHT)) {
				block.translate(STEP, 0f);
			}
			if (canvas != null) {
				canvas.repaint();
			}
			ms = System.currentTimeMillis() - ms;
			if (ms < 16) {//60FPS
				try {
					Thread.sleep(16 - ms);
				}
				catch(Exception e) {
				
				}
			}
		}
	}

	/**
	 * ONCE marks the first poll in which a key is seen down, and PRESSED each later poll while it
	 * stays down.
	 */
	private enum KeyState {
		RELEASED,
		PRESSED,
		ONCE
	};

	private static final int KEY_COUNT = 256;

	private boolean[] currentKeys = null;
	private KeyState[] keys = null;

	/**
	 * Copies the raw flags set by the key handlers into keys, synchronized with those handlers
	 * because they run on the event thread. The first call only allocates and resets both arrays.
	 */
	public synchronized void poll() {
		if (currentKeys == null) {
			currentKeys = new boolean[KEY_COUNT];
			keys = new KeyState[KEY_COUNT];
			for (int i = 0; i < KEY_COUNT; i++) {
				keys[i] = KeyState.RELEASED;
			}
			return;
		}
		for (int i = 0; i < KEY_COUNT; i++){
			if (currentKeys[i]){
				if (keys[i] == KeyState.RELEASED){
					keys[i] = KeyState.ONCE;
				}
				else{
					keys[i] = KeyState.PRESSED;
				}
			}
			else{
				keys[i] = KeyState.RELEASED;
			}
		}
	}

	/**
	 * keys is null until the first poll, so this must only be called after it.
	 */
	public boolean keyDown(int key){
		return keys[key] == KeyState.ONCE || keys[key] == KeyState.PRESSED;
	}
	
	public boolean keyDownOnce(int key){
		return keys[key] == KeyState.ONCE;
	}

	@Override
	public synchronized void keyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();
		// Key codes outside 0 to 255 are dropped.
		if (keyCode >= 0 && keyCode < KEY_COUNT) {
			currentKeys[keyCode] = true;
		}
	}

	@Override
	public synchronized void keyReleased(KeyEvent e) {
		int keyCode = e.getKeyCode();
		if (keyCode >= 0 && keyCode < KEY_COUNT) {
			currentKeys[keyCode] = false;
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
		//do nothing
	}
}

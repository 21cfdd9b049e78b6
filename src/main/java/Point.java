import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

/**
 * 精灵数据：一张 .png 帧图和 .sprite 中每个动作的帧表。BattleUnit 用它绘制角色和特效。
 * <p>
 * Sprite data, not a coordinate: the frame sheet (.png) and, per pose, the frames to show
 * (.sprite). One Point may be shared by several BattleUnit objects.
 * <p>
 * The .sprite file is binary, big-endian (DataInputStream), all values signed bytes unless noted:
 * <pre>
 * byte  poseCount
 * per pose:
 *   byte  frameCount
 *   byte  loop              1 = the pose repeats, 0 = it plays once and holds its last frame
 *   per frame:
 *     short srcX, srcY, width, height   rectangle in the .png (unsigned)
 *     byte  offsetX, offsetY            shift from the unit's anchor point
 *     byte  ticks                       update() calls the frame stays up (at least 1)
 * </pre>
 * A frame is drawn with its bottom centre at (posX + offsetX, posY + offsetY) of its unit; the
 * detail-panel portrait (side 4) uses the bottom left instead.
 * <p>
 * Poses of a hero or enemy sprite (/battle/act): 0 idle, 1 advance, 2 attack, 4 low HP, 5 dead,
 * 6/7/8 idle/advance/attack facing the other way (the hero sprite used as enemy type 19, and
 * every enemy on stage type 5), 12 level-up; 3 and 9-11 are unused. Poses of a card sprite
 * (/battle/kp/gid): 0 cast on the hero side, 1 lasting aura on the hero side, 2 cast on the enemy
 * side, 3 lasting aura on the enemy side, 4 and 5 the aura blocking a hit (hero side, enemy
 * side); kp 16 is the centre-screen card panel with one pose per card or item effect (0, 2-19,
 * 17 closing). Effect sprites (/battle/effect/gid) have one pose per effect value: 1 skill or
 * level-up flash, 2 item use, 6 defend, 7 defeat, 8 hit, others picked by skill data.
 */
public final class Point {
    /**
     * Values per frame in frames[pose]: srcX, srcY, width, height, offsetX, offsetY, ticks.
     */
    static final int FRAME_SIZE = 7;

    Image image = null;
    /**
     * frames[pose] holds FRAME_SIZE values per frame; a missing pose has no frames.
     */
    int[][] frames = new int[0][];
    boolean[] loops = new boolean[0];

    Point(String spritePath, String pngPath) {
        image = GameUtil.loadImage(pngPath);
        loadFrames(spritePath);
    }

    /**
     * Height of the first idle frame, used to put markers above a unit's head.
     */
    int getHeight() {
        if (frames.length == 0 || frames[0].length == 0) {
            return 0;
        }
        return frames[0][3];
    }

    private void loadFrames(String spritePath) {
        DataInputStream data = new DataInputStream(getClass().getResourceAsStream(spritePath));
        try {
            int poseCount = data.readUnsignedByte();
            int[][] poseFrames = new int[poseCount][];
            boolean[] poseLoops = new boolean[poseCount];
            for (int pose = 0; pose < poseCount; pose++) {
                int frameCount = data.readUnsignedByte();
                poseLoops[pose] = data.readByte() != 0;
                poseFrames[pose] = new int[frameCount * FRAME_SIZE];
                for (int i = 0; i < frameCount; i++) {
                    int at = i * FRAME_SIZE;
                    poseFrames[pose][at] = data.readUnsignedShort();
                    poseFrames[pose][at + 1] = data.readUnsignedShort();
                    poseFrames[pose][at + 2] = data.readUnsignedShort();
                    poseFrames[pose][at + 3] = data.readUnsignedShort();
                    poseFrames[pose][at + 4] = data.readByte();
                    poseFrames[pose][at + 5] = data.readByte();
                    poseFrames[pose][at + 6] = Math.max(1, data.readUnsignedByte());
                }
            }
            frames = poseFrames;
            loops = poseLoops;
        } catch (Exception e) {
            // A missing or short file leaves no poses: units using it draw nothing and count
            // every animation as finished.
            GameUtil.log("missing sprite " + spritePath);
        } finally {
            try {
                data.close();
            } catch (Exception e) {
            }
        }
    }
}

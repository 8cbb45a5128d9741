/*
 * Plays and draws frame sequences stored in a shared binary buffer. setAnimation finds a sequence
 * name in the canvas entry table and reads each frame's duration, offset, size and part-data
 * position into parallel arrays. restart and advanceFrame step a countdown timer through those
 * frames, jumping over zero-duration ones, and every advanceFrame call recomputes the clamped
 * screen position. drawFrameAt and renderOffset move the same reader to the current frame's part
 * data and draw its visible layers, either by clipping the image directly or by composing into the
 * renderer, with mirroring done through flip transforms. The reader's position is shared state
 * that each load and each draw overwrites.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Callers assign image before drawFrameAt, and renderer and texture before renderOffset; this
 * class never sets them.
 */
public final class AnimatedSprite {
    /**
     * Index of the frame shown; once playback runs past either end, advanceFrame holds it at the
     * last or first frame.
     */
    public int frameIndex;

    public int frameCount;
    /**
     * Capacity of the per-frame arrays; it only grows, so a shorter sequence reuses bigger arrays
     * and entries past frameCount keep stale data.
     */
    private int allocatedFrames;

    /**
     * Logical position passed to the canvas alignment; changeSequence may shift it by frame
     * offsets to keep the sprite visually in place.
     */
    public int x;
    public int y;

    /**
     * Draw position rebuilt by advanceFrame: aligned x/y plus the current frame offset (subtracted
     * when mirrored), then clamped.
     */
    public int screenX;
    public int screenY;

    /**
     * Size of the current frame, refreshed by advanceFrame and used to size the renderer.
     */
    public int frameWidth;
    public int frameHeight;
    /**
     * Box size used for alignment and subtracted from the screen size to get the upper clamp
     * bound.
     */
    public int width;
    public int height;
    public int anchor;
    public Image image;
    public Cursor renderer;
    public Cursor texture;
    /**
     * Lower clamp bounds for x/screenX and y/screenY.
     */
    public int minX;
    public int minY;
    /**
     * Upper clamp bound is screen size minus width (or height) minus this margin; the
     * constructor's -1000 defaults allow 1000 pixels of slack on every side.
     */
    public int marginX;
    public int marginY;
    public boolean mirrorX;
    public boolean mirrorY;
    /**
     * Shared reader; loading and drawing overwrite its position, so its value cannot be relied on
     * between calls.
     */
    private Banner reader;
    /**
     * Reader offset where the current sequence's header starts.
     */
    private int frameOffset;

    /**
     * Number of advanceFrame calls left before the next frame change.
     */
    public int frameTimer;
    /**
     * Reader positions of each frame's part data; frames flagged 255 share the previous frame's
     * position.
     */
    private int[] frameImages;
    private int[] frameDurations;
    private int[] offsetsX;
    private int[] offsetsY;
    private int[] frameWidths;
    private int[] frameHeights;
    /**
     * Mode per frame: the high bit picks the record layout, and the remaining bits give the part
     * count.
     */
    private int[] frameFlags;
    /**
     * Size of the frame the current run started on, set by restart; mirrored drawing reflects
     * inside this box.
     */
    private int totalWidth;
    private int totalHeight;
    /**
     * Read from the sequence header by setAnimation.
     */
    public int originX;
    public int originY;
    /**
     * Playback direction chosen by restart.
     */
    private boolean forward;
    /**
     * When false, advanceFrame only recomputes the screen position and does not tick the timer.
     */
    private boolean playing;

    /**
     * One flag per layer; each part's 6-bit layer field selects an entry, so indices run from 0 to
     * 63.
     */
    private boolean[] layerVisible;
    private BaseCanvas scene;

    /**
     * The clamp fields are set before setAnimation because its closing advanceFrame clamps with
     * them. restart is not called here, so direction stays false and totalWidth/totalHeight stay 0
     * until restart or changeSequence runs. If the name is not in the table, setAnimation returns
     * early and leaves the arrays unallocated.
     */
    public AnimatedSprite(BaseCanvas runtime, Banner reader, String sequence, int x, int y, int width, int height, int anchor) {
        this.scene = runtime;
        this.reader = reader;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.anchor = anchor;
        mirrorX = false;
        mirrorY = false;
        allocatedFrames = 0;
        layerVisible = new boolean[64];
        int i = 0;
        do {
            layerVisible[i] = true;
        } while (++i < 64);
        minX = -1000;
        minY = -1000;
        marginX = -1000;
        marginY = -1000;
        setAnimation(sequence);
    }

    /**
     * layer must be 0 to 63; any other index throws ArrayIndexOutOfBoundsException.
     */
    public final void setLayerVisible(int layer, boolean visible) {
        layerVisible[layer] = visible;
    }

    public final boolean isLayerVisible(int layer) {
        return layerVisible[layer];
    }

    /**
     * Switches sequence, direction and mirroring, and can keep the sprite visually fixed. With
     * keepOriginX, the current frame's offset is folded into x; after loading, the offset of the
     * frame actually shown is taken back out. Each step uses the mirror flag in force at that
     * moment. For example, with an unmirrored offset of 6 and x of 100, x becomes 106; if the new
     * start frame's rebased offset is 0, x stays at 106.
     */
    public final void changeSequence(String sequence, boolean forward, boolean mirrorX, boolean mirrorY, boolean keepOriginX, boolean keepOriginY) {
        if (keepOriginX) {
            // The old mirror flag still applies here, because the old offset was drawn with that
            // sign.
            if (!this.mirrorX) {
                x += offsetsX[frameIndex];
            } else {
                x -= offsetsX[frameIndex];
            }
        }
        if (keepOriginY) {
            if (!this.mirrorY) {
                y += offsetsY[frameIndex];
            } else {
                y -= offsetsY[frameIndex];
            }
        }

        // The new flags are set before the second adjustment so the new offset is removed with the
        // sign it will be drawn with.
        this.mirrorX = mirrorX;
        this.mirrorY = mirrorY;

        // Clamps the logical position with the same bounds that advanceFrame applies to
        // screenX/screenY.
        if (x < minX) {
            x = minX;
        } else {
            int n = scene.screenWidth - width - marginX;
            if (x > n) {
                x = n;
            }
        }
        if (y < minY) {
            y = minY;
        } else {
            int n = scene.screenHeight - height - marginY;
            if (y > n) {
                y = n;
            }
        }

        setAnimation(sequence);
        // Rebases every offset so the start frame (first when forward, last otherwise) sits at 0;
        // for example, forward offsets 4, 7, 9 become 0, 3, 5. The arrays are edited in place and
        // the next setAnimation reloads them. A single frame keeps its offset as read.
        if (frameCount > 1) {
            int n;
            int n2;
            if (forward) {
                n = offsetsX[0];
                n2 = offsetsY[0];
            } else {
                n = offsetsX[frameCount - 1];
                n2 = offsetsY[frameCount - 1];
            }

            for (int i = 0; i < frameCount; ++i) {
                offsetsX[i] -= n;
                offsetsY[i] -= n2;
            }
        }

        // restart may jump over zero-duration frames, so the offset subtracted below belongs to
        // the frame actually shown, which need not be the rebased zero.
        restart(forward);
        if (keepOriginX) {
            if (!this.mirrorX) {
                x -= offsetsX[frameIndex];
            } else {
                x += offsetsX[frameIndex];
            }
        }
        if (keepOriginY) {
            if (!this.mirrorY) {
                y -= offsetsY[frameIndex];
            } else {
                y += offsetsY[frameIndex];
            }
        }
        // A non-ticking advanceFrame recomputes screenX/screenY from the adjusted x/y; restart
        // already turned playing back on, so it is switched off again here.
        playing = false;
        advanceFrame();
        playing = true;
    }

    /**
     * Finds the name with a linear compareTo scan and returns with nothing changed when it is
     * absent. Otherwise it resets to frame 0, stopped, and reads the header (two shorts, then an
     * int count), followed by one record per frame: an int duration, four shorts for offset and
     * size, and int flags. It leaves direction and totalWidth/totalHeight alone; restart sets
     * those.
     */
    public final void setAnimation(String sequence) {
        int searchIndex = 0;
        while (searchIndex < scene.entryCount
                && sequence.compareTo(scene.entryNames[searchIndex]) != 0) {
            ++searchIndex;
        }

        if (searchIndex == scene.entryCount) {
            return;
        }

        frameOffset = scene.entryOffsets[searchIndex];
        frameIndex = 0;
        playing = false;
        frameTimer = 0;
        reader.position = frameOffset;
        originX = reader.readShort();
        originY = reader.readShort();
        frameCount = reader.readInt();

        // Arrays are reallocated only for a longer sequence and are never shrunk.
        if (frameCount > allocatedFrames) {
            allocatedFrames = frameCount;
            frameImages = new int[frameCount];
            frameDurations = new int[frameCount];
            offsetsX = new int[frameCount];
            offsetsY = new int[frameCount];
            frameWidths = new int[frameCount];
            frameHeights = new int[frameCount];
            frameFlags = new int[frameCount];
        }

        int previousImage = 0;
        int previousFlag = 0;

        for (int frameSlot = 0; frameSlot < frameCount; ++frameSlot) {
            frameDurations[frameSlot] = reader.readInt();
            offsetsX[frameSlot] = reader.readShort();
            offsetsY[frameSlot] = reader.readShort();
            frameWidths[frameSlot] = reader.readShort();
            frameHeights[frameSlot] = reader.readShort();
            frameFlags[frameSlot] = reader.readInt();

            // a flag of 255 reuses the previous frame's part data
            if (frameSlot == 0 || frameFlags[frameSlot] != 255) {
                // The +2 steps past the length short read below, so the stored position is the
                // first part record. A flag of 0 has no length short and no parts, so nothing is
                // ever read at its stored position.
                previousImage = reader.position + 2;
                previousFlag = frameFlags[frameSlot];
            }

            // Skips the part data by its length prefix so the reader lands on the next frame
            // record.
            if (frameFlags[frameSlot] != 255 && frameFlags[frameSlot] != 0) {
                reader.skip(reader.readShort());
            }

            // A frame flagged 255 inherits both position and mode from the last frame not flagged
            // 255; for example, flags 3, 255, 255 give three frames that draw the same three
            // parts.
            frameImages[frameSlot] = previousImage;
            frameFlags[frameSlot] = previousFlag;
        }

        // playing is false here, so this only computes the position of frame 0.
        advanceFrame();
    }

    /**
     * Starts from the first frame (forward) or the last, steps over frames with duration 0, and
     * loads that frame's duration into frameTimer; for example, forward durations 0, 0, 5 give
     * index 2 and a timer of 5. totalWidth/totalHeight come from the end frame before any
     * stepping.
     */
    public final void restart(boolean forward) {
        this.forward = forward;
        frameTimer = 0;

        if (this.forward) {
            frameIndex = 0;
            totalWidth = frameWidths[frameIndex];
            totalHeight = frameHeights[frameIndex];
            while (frameDurations[frameIndex] == 0 && ++frameIndex < frameCount) {
            }
            if (frameIndex < frameCount) {
                frameTimer = frameDurations[frameIndex];
            }
        } else {
            frameIndex = frameCount - 1;
            totalWidth = frameWidths[frameIndex];
            totalHeight = frameHeights[frameIndex];
            while (frameDurations[frameIndex] == 0 && --frameIndex >= 0) {
            }
            if (frameIndex >= 0) {
                frameTimer = frameDurations[frameIndex];
            }
        }

        // Recomputes the position without ticking, then enables ticking for later calls.
        playing = false;
        advanceFrame();
        playing = true;
    }

    /**
     * One tick: while playing, it decrements frameTimer and, when the timer reaches 0, moves one
     * frame in the current direction, jumping over zero-duration frames. Past the end it returns
     * false and holds the last (or first) frame; the timer stays at or below 0, so every later
     * call also returns false until restart. Example, forward with durations 3, 0, 2 after
     * restart: calls one and two count down to 1, call three jumps to frame 2 with timer 2, and
     * call five returns false.
     */
    public final boolean advanceFrame() {
        boolean result = true;

        if (playing && --frameTimer <= 0) {
            if (forward) {
                if (++frameIndex < frameCount) {
                    while (frameDurations[frameIndex] == 0 && ++frameIndex < frameCount) {
                    }
                }
                if (frameIndex >= frameCount) {
                    result = false;
                    frameIndex = frameCount - 1;
                } else {
                    frameTimer = frameDurations[frameIndex];
                }
            } else {
                if (--frameIndex > 0) {
                    while (frameDurations[frameIndex] == 0 && --frameIndex >= 0) {
                    }
                }
                if (frameIndex < 0) {
                    result = false;
                    frameIndex = 0;
                } else {
                    frameTimer = frameDurations[frameIndex];
                }
            }
        }

        // The position is rebuilt from x/y on every call rather than accumulated, so changes to x,
        // y, anchor or the mirror flags take effect on the next call.
        screenX = scene.alignX(x, width, anchor);
        screenY = scene.alignY(y, height, anchor);
        frameWidth = frameWidths[frameIndex];
        frameHeight = frameHeights[frameIndex];

        // On a mirrored axis the offset is subtracted, reflecting the frame's displacement.
        if (!mirrorX) {
            screenX += offsetsX[frameIndex];
        } else {
            screenX -= offsetsX[frameIndex];
        }

        if (!mirrorY) {
            screenY += offsetsY[frameIndex];
        } else {
            screenY -= offsetsY[frameIndex];
        }

        // Clamps to minX through screenWidth - width - marginX; for example, a screen 240 wide
        // with width 32 and marginX 8 caps screenX at 200.
        if (screenX < minX) {
            screenX = minX;
        } else {
            int n = scene.screenWidth - width - marginX;
            if (screenX > n) {
                screenX = n;
            }
        }
        if (screenY < minY) {
            screenY = minY;
        } else {
            int n = scene.screenHeight - height - marginY;
            if (screenY > n) {
                screenY = n;
            }
        }

        return result;
    }

    /**
     * Draws the current frame at screenX/screenY shifted by baseX/baseY, one region at a time.
     * Each region clips the target rectangle and draws the whole image offset so that the source
     * rectangle lands inside the clip. A part starts with a short whose bits 10 to 15 index
     * layerVisible and whose low 10 bits count its regions. Each region holds source x, source y,
     * width, height, then destination x and y relative to the base. The clip is left at the last
     * region drawn.
     */
    public final void drawFrameAt(Graphics graphics, int baseX, int baseY) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int baseXAligned = baseX + screenX;
        int baseYAligned = baseY + screenY;
        int partCount;
        int groupEntry;
        int ox;
        int oy;
        int rw;
        int rh;
        int targetX;
        int targetY;
        int imageH;
        int imageW;

        // setAnimation filled both arrays; a frame flagged 255 already points at the shared data.
        reader.position = frameImages[frameIndex];
        int frameMode = frameFlags[frameIndex];
        // high bit set: region records use one-byte fields instead of shorts
        if ((frameMode & 128) != 0) {
            // Only the low 7 bits count parts here, allowing up to 127.
            partCount = frameMode & 127;

            if (!mirrorX) {
                if (!mirrorY) {
                    while (partCount-- > 0) {
                        groupEntry = reader.readShort();
                        // Hidden layers still have their records consumed by skip, so the reader
                        // stays aligned with the next part.
                        if (layerVisible[groupEntry >> 10 & 63]) {
                            int regionCount = groupEntry & 1023;
                            while (regionCount-- > 0) {
                                ox = reader.readInt();
                                oy = reader.readInt();
                                rw = reader.readInt();
                                rh = reader.readInt();
                                targetX = reader.readInt() + baseXAligned;
                                targetY = reader.readInt() + baseYAligned;
                                graphics.setClip(targetX, targetY, rw, rh);
                                graphics.drawImage(image, targetX - ox, targetY - oy, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            // Here each region takes 6 bytes, against 12 in the other layout, for
                            // the same six fields.
                            reader.skip((groupEntry & 1023) * 6);
                        }
                    }
                } else {
                    // Vertical mirror: the base moves to the bottom of the totalHeight box, and
                    // each destination is reflected as bottom - dy - height.
                    imageH = image.getHeight();
                    baseYAligned += totalHeight;

                    while (partCount-- > 0) {
                        groupEntry = reader.readShort();
                        if (layerVisible[groupEntry >> 10 & 63]) {
                            int regionCount = groupEntry & 1023;
                            while (regionCount-- > 0) {
                                ox = reader.readInt();
                                oy = reader.readInt();
                                rw = reader.readInt();
                                rh = reader.readInt();
                                targetX = reader.readInt() + baseXAligned;
                                targetY = baseYAligned - reader.readInt() - rh;
                                // With the image flipped vertically, source row oy starts at row
                                // imageH - oy - rh; for example, an image height of 64 with oy 10
                                // and rh 8 gives 46, and drawing at targetY - 46 puts that strip
                                // in the clip.
                                imageW = imageH - oy - rh;
                                graphics.setClip(targetX, targetY, rw, rh);
                                directGraphics.drawImage(image, targetX - ox, targetY - imageW, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                            }
                        } else {
                            reader.skip((groupEntry & 1023) * 6);
                        }
                    }
                }
            } else {
                // Horizontal mirror reflects against the right edge of the totalWidth box, using
                // the same scheme on x.
                imageW = image.getWidth();
                baseXAligned += totalWidth;
                if (!mirrorY) {
                    while (partCount-- > 0) {
                        groupEntry = reader.readShort();
                        if (layerVisible[groupEntry >> 10 & 63]) {
                            int regionCount = groupEntry & 1023;
                            while (regionCount-- > 0) {
                                ox = reader.readInt();
                                oy = reader.readInt();
                                rw = reader.readInt();
                                rh = reader.readInt();
                                targetX = baseXAligned - reader.readInt() - rw;
                                targetY = reader.readInt() + baseYAligned;
                                // Column of the flipped image where source ox starts: image width
                                // - ox - rw.
                                imageH = imageW - ox - rw;
                                graphics.setClip(targetX, targetY, rw, rh);
                                directGraphics.drawImage(image, targetX - imageH, targetY - oy, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            }
                        } else {
                            reader.skip((groupEntry & 1023) * 6);
                        }
                    }
                } else {
                    imageH = image.getHeight();
                    baseYAligned += totalHeight;

                    while (partCount-- > 0) {
                        groupEntry = reader.readShort();
                        if (layerVisible[groupEntry >> 10 & 63]) {
                            int regionCount = groupEntry & 1023;
                            while (regionCount-- > 0) {
                                ox = reader.readInt();
                                oy = reader.readInt();
                                rw = reader.readInt();
                                rh = reader.readInt();
                                targetX = baseXAligned - reader.readInt() - rw;
                                targetY = baseYAligned - reader.readInt() - rh;
                                // With both flips, each axis is reflected independently as in the
                                // single-flip branches.
                                int imageW2 = imageW - ox - rw;
                                int imageH2 = imageH - oy - rh;
                                graphics.setClip(targetX, targetY, rw, rh);
                                directGraphics.drawImage(image, targetX - imageW2, targetY - imageH2, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
                            }
                        } else {
                            reader.skip((groupEntry & 1023) * 6);
                        }
                    }
                }
            }
        } else {
            // Without the high bit, the whole mode value is the part count and the fields are read
            // as shorts.
            partCount = frameMode;
            if (!mirrorX) {
                if (!mirrorY) {
                    while (partCount-- > 0) {
                        groupEntry = reader.readShort();
                        if (layerVisible[groupEntry >> 10 & 63]) {
                            int regionCount = groupEntry & 1023;
                            while (regionCount-- > 0) {
                                short spx = reader.readShort();
                                short spy = reader.readShort();
                                short spw = reader.readShort();
                                short sph = reader.readShort();
                                targetX = reader.readShort() + baseXAligned;
                                targetY = reader.readShort() + baseYAligned;
                                graphics.setClip(targetX, targetY, spw, sph);
                                graphics.drawImage(image, targetX - spx, targetY - spy, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            reader.skip((groupEntry & 1023) * 12);
                        }
                    }
                } else {
                    imageH = image.getHeight();
                    baseYAligned += totalHeight;

                    while (partCount-- > 0) {
                        groupEntry = reader.readShort();
                        if (layerVisible[groupEntry >> 10 & 63]) {
                            int regionCount = groupEntry & 1023;
                            while (regionCount-- > 0) {
                                short spx = reader.readShort();
                                short spy = reader.readShort();
                                short spw = reader.readShort();
                                short sph = reader.readShort();
                                targetX = reader.readShort() + baseXAligned;
                                targetY = baseYAligned - reader.readShort() - sph;
                                // Same flipped-row arithmetic as the other layout, here with short
                                // fields.
                                imageW = imageH - spy - sph;
                                graphics.setClip(targetX, targetY, spw, sph);
                                directGraphics.drawImage(image, targetX - spx, targetY - imageW, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                            }
                        } else {
                            reader.skip((groupEntry & 1023) * 12);
                        }
                    }
                }
            } else {
                imageW = image.getWidth();
                baseXAligned += totalWidth;
                if (!mirrorY) {
                    while (partCount-- > 0) {
                        groupEntry = reader.readShort();
                        if (layerVisible[groupEntry >> 10 & 63]) {
                            int regionCount = groupEntry & 1023;
                            while (regionCount-- > 0) {
                                short spx = reader.readShort();
                                short spy = reader.readShort();
                                short spw = reader.readShort();
                                short sph = reader.readShort();
                                targetX = baseXAligned - reader.readShort() - spw;
                                targetY = reader.readShort() + baseYAligned;
                                // Flipped-image column computed as image width - spx - spw.
                                imageH = imageW - spx - spw;
                                graphics.setClip(targetX, targetY, spw, sph);
                                directGraphics.drawImage(image, targetX - imageH, targetY - spy, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            }
                        } else {
                            reader.skip((groupEntry & 1023) * 12);
                        }
                    }
                } else {
                    imageH = image.getHeight();
                    baseYAligned += totalHeight;

                    while (partCount-- > 0) {
                        groupEntry = reader.readShort();
                        if (layerVisible[groupEntry >> 10 & 63]) {
                            int regionCount = groupEntry & 1023;
                            while (regionCount-- > 0) {
                                short spx = reader.readShort();
                                short spy = reader.readShort();
                                short spw = reader.readShort();
                                short sph = reader.readShort();
                                targetX = baseXAligned - reader.readShort() - spw;
                                targetY = baseYAligned - reader.readShort() - sph;
                                int imageW2 = imageW - spx - spw;
                                int imageH2 = imageH - spy - sph;
                                graphics.setClip(targetX, targetY, spw, sph);
                                directGraphics.drawImage(image, targetX - imageW2, targetY - imageH2, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
                            }
                        } else {
                            reader.skip((groupEntry & 1023) * 12);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws with no extra base shift.
     */
    public final void drawFrame(Graphics graphics) {
        drawFrameAt(graphics, 0, 0);
    }

    /**
     * Composes the frame's visible regions into the renderer at coordinates relative to the frame,
     * then draws the result once with a whole-frame flip. Mirroring is applied only at that final
     * render, so individual region destinations are not reflected.
     */
    public final void renderOffset(Graphics graphics, int baseX, int baseY) {
        int baseXAligned = baseX + screenX;
        int baseYAligned = baseY + screenY;
        int x, y, w, h, ox, oy, partCount;
        int m;

        // Each call resizes and flushes the renderer before any region is drawn into it.
        renderer.setSize(frameWidth, frameHeight);
        renderer.flush();
        reader.position = frameImages[frameIndex];
        int frameMode = frameFlags[frameIndex];
        if ((frameMode & 128) != 0) {
            partCount = frameMode & 127;
            while (partCount-- > 0) {
                // Same part header as in drawFrameAt: the layer is in bits 10 to 15 and the region
                // count in the low 10 bits.
                m = reader.readShort();

                if (!layerVisible[m >> 10 & 63]) {
                    reader.skip((m & 1023) * 6);
                    continue;
                }

                // Once the layer check passes, m is reused as the region counter.
                m &= 1023;
                while (m-- > 0) {
                    ox = reader.readInt();
                    oy = reader.readInt();
                    w = reader.readInt();
                    h = reader.readInt();
                    x = reader.readInt();
                    y = reader.readInt();
                    // Arguments are passed as destination x, y, then size, then source offset,
                    // which differs from the record order.
                    renderer.drawRegion(texture, x, y, w, h, ox, oy);
                }
            }
        } else {
            partCount = frameMode;
            while (partCount-- > 0) {
                m = reader.readShort();

                if (!layerVisible[m >> 10 & 63]) {
                    reader.skip((m & 1023) * 12);
                    continue;
                }

                m &= 1023;
                while (m-- > 0) {
                    ox = reader.readShort();
                    oy = reader.readShort();
                    w = reader.readShort();
                    h = reader.readShort();
                    x = reader.readShort();
                    y = reader.readShort();
                    renderer.drawRegion(texture, x, y, w, h, ox, oy);
                }
            }
        }

        // Mirrored renders shift by the gap between the start frame's box and this frame; for
        // example, totalWidth 40 with frameWidth 30 moves the frame 10 pixels right, so it ends at
        // the box's right edge.
        if (!mirrorX) {
            if (!mirrorY) {
                renderer.render(graphics, baseXAligned, baseYAligned, 0);
            } else {
                renderer.render(graphics, baseXAligned, baseYAligned + (totalHeight - frameHeight), DirectGraphics.FLIP_VERTICAL);
            }
        } else if (!mirrorY) {
            renderer.render(graphics, baseXAligned + (totalWidth - frameWidth), baseYAligned, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            renderer.render(graphics, baseXAligned + (totalWidth - frameWidth), baseYAligned + (totalHeight - frameHeight), DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
        }
    }

    /**
     * Renders through the renderer with no extra base shift.
     */
    public final void drawRendered(Graphics graphics) {
        renderOffset(graphics, 0, 0);
    }
}

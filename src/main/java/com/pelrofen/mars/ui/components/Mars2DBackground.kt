/*
 * Paints a full-screen animated Compose background in one of ten styles chosen by a Mars2DStyle
 * value. Each style is a Canvas redrawn from animated values: most orbit soft radial-gradient
 * blobs around the screen centre using an angle from an infinite transition. Cosmic, sand and snow
 * also run a per-frame coroutine that accumulates a time value, which moves particles built once
 * in remembered random lists. Cosmic, nebula and aurora tint themselves by the VideoScene through
 * three helpers that crossfade to a per-scene colour. Cosmic, sand and snow make time run faster
 * in the FLIGHT scene.
 */
package com.pelrofen.mars.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.pelrofen.mars.ui.theme.MarsColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Only picks which style composable runs, with COSMIC as the default; the scene is passed on
 * unchanged and each style decides whether to read it.
 */
@Composable
fun Mars2DBackground(scene: VideoScene, style: Mars2DStyle = Mars2DStyle.COSMIC) {
    when (style) {
        Mars2DStyle.COSMIC -> CosmicBackground(scene)
        Mars2DStyle.NEBULA -> NebulaBackground(scene)
        Mars2DStyle.AURORA -> AuroraBackground(scene)
        Mars2DStyle.DAYLIGHT -> DaylightBackground(scene)
        Mars2DStyle.SAND -> SandBackground(scene)
        Mars2DStyle.SNOW -> SnowBackground(scene)
        Mars2DStyle.CLASSIC -> ClassicBackground(scene)
        Mars2DStyle.MIDNIGHT -> MidnightBackground(scene)
        Mars2DStyle.OCEAN -> OceanBackground(scene)
        Mars2DStyle.EMERALD -> EmeraldBackground(scene)
    }
}

/**
 * Picks a fill colour per scene and animates toward it over 1500 ms, so a scene change crossfades
 * instead of jumping; MARS_BASE and CHAT share a colour and every other scene falls back to
 * MarsColors.Background.
 */
@Composable
private fun getBaseColor(scene: VideoScene): Color {
    val target = when (scene) {
        VideoScene.EARTH -> Color(0xFF070B14) 
        VideoScene.FLIGHT -> Color(0xFF030303)
        VideoScene.MARS_BASE, VideoScene.CHAT -> Color(0xFF140A08)
        else -> MarsColors.Background
    }
    return animateColorAsState(target, animationSpec = tween(1500), label = "bc").value
}

/**
 * Same crossfade as the base colour, but for the large accent blob; FLIGHT reuses
 * MarsColors.Accent at 40% alpha so the blob stays faint.
 */
@Composable
private fun getAccentColor(scene: VideoScene): Color {
    val target = when (scene) {
        VideoScene.EARTH -> Color(0xFF133254) 
        VideoScene.FLIGHT -> MarsColors.Accent.copy(alpha = 0.4f)
        VideoScene.MARS_BASE, VideoScene.CHAT -> Color(0xFF38150F)
        else -> Color(0xFF221430)
    }
    return animateColorAsState(target, animationSpec = tween(1500), label = "ac").value
}

/**
 * Particles turn to MarsColors.AccentBright only in MARS_BASE and CHAT and use a pale grey-blue
 * otherwise, fading between the two over 1500 ms.
 */
@Composable
private fun getParticleColor(scene: VideoScene): Color {
    val target = when (scene) {
        VideoScene.MARS_BASE, VideoScene.CHAT -> MarsColors.AccentBright
        else -> Color(0xFFE2E8F0)
    }
    return animateColorAsState(target, animationSpec = tween(1500), label = "pc").value
}

@Composable
private fun CosmicBackground(scene: VideoScene) {
    // The angle runs 0 to 2π every 20 s with Restart; sin and cos are equal at both ends, so the
    // jump back to 0 is invisible.
    val infiniteTransition = rememberInfiniteTransition(label = "2d_bg")
    val movement by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 2f * Math.PI.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(20000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "movement"
    )

    // Scaled seconds since the effect started; because it is snapshot state, writing it each frame
    // makes the Canvas redraw.
    var time by remember { mutableFloatStateOf(0f) }
    val targetSpeed = if (scene == VideoScene.FLIGHT) 12f else 1f
    // rememberUpdatedState lets the loop keyed on Unit see a new target speed without being
    // relaunched and losing currentSpeed.
    val currentTargetSpeed by rememberUpdatedState(targetSpeed)

    LaunchedEffect(Unit) {
        // The first frame's timestamp becomes the baseline, so the first dt is one frame long
        // rather than the whole uptime.
        var lastTime = withFrameNanos { it }
        // Speed lives only in the coroutine and starts at 1, so composing straight into FLIGHT
        // still eases up from 1 to 12.
        var currentSpeed = 1.0f
        while (true) {
            // dt is in seconds, and speed closes a fraction dt*2 of its gap to the target each
            // frame. At 60 fps, dt≈0.0167, so going from 1 to 12 first adds 11*0.033≈0.37. This
            // gives an exponential approach over roughly half a second rather than a step.
            withFrameNanos { now ->
                val dt = (now - lastTime) / 1_000_000_000f
                lastTime = now
                // Smooth time acceleration
                currentSpeed += (currentTargetSpeed - currentSpeed) * dt * 2f 
                time += dt * currentSpeed
            }
        }
    }

    // Built once per composition: 80 particles with positions as 0–1 fractions of the canvas, so
    // they rescale with size. Radius is 1–4.5 px, drift is ±0.015 and rise is 0.02–0.07 canvas per
    // time unit, and base alpha is 0.1–0.7.
    val particles = remember { List(80) { CosmicParticle(
        initialX = Random.nextFloat(),
        initialY = Random.nextFloat(),
        size = Random.nextFloat() * 3.5f + 1f,
        speedX = (Random.nextFloat() - 0.5f) * 0.03f,
        speedY = Random.nextFloat() * 0.05f + 0.02f,
        alphaBase = Random.nextFloat() * 0.6f + 0.1f,
        phase = Random.nextFloat() * 2f * Math.PI.toFloat(),
        twinkleSpeed = Random.nextFloat() * 2f + 1f
    ) } }

    val baseColor = getBaseColor(scene)
    val accentColor = getAccentColor(scene)
    val particleColor = getParticleColor(scene)

    Canvas(modifier = Modifier.fillMaxSize()) {
        val width = size.width
        val height = size.height

        // Background Gradient
        val centerX = width * 0.5f + sin(movement) * width * 0.4f
        val centerY = height * 0.5f + cos(movement) * height * 0.4f
        // The second blob is shifted by π, so it always sits on the opposite side of the centre
        // from the first, on a wider orbit of half the canvas.
        val centerX2 = width * 0.5f + sin(movement + Math.PI.toFloat()) * width * 0.5f
        val centerY2 = height * 0.5f + cos(movement + Math.PI.toFloat()) * height * 0.5f

        // Order matters: opaque fill first, then translucent blobs, then particles; drawing the
        // fill later would cover everything.
        drawRect(baseColor)

        // Brush and circle share centre and radius, so the gradient reaches full transparency
        // exactly at the circle edge and shows no hard rim.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(accentColor.copy(alpha = 0.5f), Color.Transparent),
                center = Offset(centerX, centerY),
                radius = width * 0.9f
            ),
            center = Offset(centerX, centerY),
            radius = width * 0.9f
        )

        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(MarsColors.Accent.copy(alpha = 0.15f), Color.Transparent),
                center = Offset(centerX2, centerY2),
                radius = width * 0.7f
            ),
            center = Offset(centerX2, centerY2),
            radius = width * 0.7f
        )

        // Kotlin % keeps the sign of the dividend, so a negative result is shifted by one width.
        // For example, with width 1000, initialX 0.1, speedX -0.01 and time 20: 100 - 200 = -100,
        // which wraps to 900.
        particles.forEach { particle ->
            val x = (particle.initialX * width + particle.speedX * width * time) % width
            val actualX = if (x < 0) x + width else x
            // speedY is subtracted, so particles rise and re-enter from the bottom after wrapping.
            val y = (particle.initialY * height - particle.speedY * height * time) % height
            val actualY = if (y < 0) y + height else y
            
            // "Vivid" twinkling effect
            val twinkle = (sin(particle.phase + time * particle.twinkleSpeed) + 1f) / 2f
            // twinkle swings 0–1 along a sine, and the product is floored at 0.1 so a particle
            // dims but never disappears.
            val alpha = (particle.alphaBase * twinkle).coerceIn(0.1f, 1f)
            
            drawCircle(
                color = particleColor.copy(alpha = alpha),
                radius = particle.size,
                center = Offset(actualX, actualY)
            )
        }
    }
}

@Composable
private fun NebulaBackground(scene: VideoScene) {
    // The two angles use 25 s and 35 s periods, so the combined blob pattern only repeats every
    // 175 s.
    val transition = rememberInfiniteTransition(label = "nebula")
    val rotation1 by transition.animateFloat(
        initialValue = 0f,
        targetValue = 2f * Math.PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(25000, easing = LinearEasing)),
        label = "r1"
    )
    val rotation2 by transition.animateFloat(
        initialValue = 0f,
        targetValue = 2f * Math.PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(35000, easing = LinearEasing)),
        label = "r2"
    )

    val baseColor = getBaseColor(scene)
    val accentColor = getAccentColor(scene)

    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        drawRect(baseColor)
        
        val off1 = Offset(w * 0.5f + sin(rotation1) * w * 0.3f, h * 0.5f + cos(rotation1) * h * 0.3f)
        // The extra 3 rad puts this blob well away from the first at start; off3 uses the negated
        // angle, so it circles the other way on a tall ellipse (0.2 width, 0.5 height).
        val off2 = Offset(w * 0.5f + sin(rotation2 + 3f) * w * 0.4f, h * 0.5f + cos(rotation2 + 3f) * h * 0.4f)
        val off3 = Offset(w * 0.5f + sin(-rotation1) * w * 0.2f, h * 0.5f + cos(-rotation1) * h * 0.5f)

        // Three overlapping gradients, each transparent at its rim, blend additively in paint
        // order: scene accent, fixed purple, then Mars accent.
        drawCircle(
            brush = Brush.radialGradient(listOf(accentColor.copy(alpha = 0.6f), Color.Transparent), center = off1, radius = w),
            center = off1, radius = w
        )
        drawCircle(
            brush = Brush.radialGradient(listOf(Color(0xFF3B125C).copy(alpha = 0.4f), Color.Transparent), center = off2, radius = w * 1.2f),
            center = off2, radius = w * 1.2f
        )
        drawCircle(
            brush = Brush.radialGradient(listOf(MarsColors.Accent.copy(alpha = 0.3f), Color.Transparent), center = off3, radius = w * 0.8f),
            center = off3, radius = w * 0.8f
        )
    }
}

@Composable
private fun AuroraBackground(scene: VideoScene) {
    val transition = rememberInfiniteTransition(label = "aurora")
    // Reverse makes the phase sweep 0→2π→0, so the bands sway back and forth instead of circling.
    val phase1 by transition.animateFloat(
        initialValue = 0f,
        targetValue = 2f * Math.PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(15000, easing = LinearEasing), RepeatMode.Reverse),
        label = "p1"
    )

    val baseColor = getBaseColor(scene)
    val accentColor = getAccentColor(scene)

    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        drawRect(baseColor)
        
        // Each of the three bands is offset by i radians, with opposite signs in x and y, so they
        // never move in step; the index also picks the colour.
        for (i in 0 until 3) {
            val offX = sin(phase1 + i) * w * 0.5f
            val offY = cos(phase1 - i) * h * 0.2f
            val color = when(i) {
                0 -> accentColor
                1 -> Color(0xFF2E0954)
                else -> Color(0xFF063A4D)
            }
            // The oval is w by 1.5h and placed at (offX, offY), so it overhangs the bottom edge;
            // its gradient centre sits at (w/2+offX, h/2+offY).
            drawOval(
                brush = Brush.radialGradient(
                    colors = listOf(color.copy(alpha = 0.4f), Color.Transparent),
                    center = Offset(w/2 + offX, h/2 + offY),
                    radius = w
                ),
                topLeft = Offset(offX, offY),
                size = Size(w, h * 1.5f)
            )
        }
    }
}

@Composable
private fun DaylightBackground(scene: VideoScene) {
    // Ignores the scene entirely; the sky colours and sun glow are fixed.
    val transition = rememberInfiniteTransition(label = "daylight")
    val rot by transition.animateFloat(
        initialValue = 0f, targetValue = 2f * Math.PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(25000, easing = LinearEasing)),
        label = "rot"
    )

    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        drawRect(Brush.verticalGradient(listOf(Color(0xFF6BB5FF), Color(0xFFB3D4FF))))
        
        // The sun glow orbits a point at 40% of the height, on a flatter ellipse (0.3 width by 0.2
        // height).
        val sunOff = Offset(w * 0.5f + sin(rot) * w * 0.3f, h * 0.4f + cos(rot) * h * 0.2f)
        drawCircle(
            brush = Brush.radialGradient(listOf(Color(0xFFFFF7E6).copy(alpha = 0.8f), Color.Transparent), center = sunOff, radius = w * 0.9f),
            center = sunOff, radius = w * 0.9f
        )
        // Darkened top edge
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(Color.Black.copy(alpha = 0.45f), Color.Transparent),
                startY = 0f,
                endY = h * 0.18f
            )
        )
    }
}

@Composable
private fun SandBackground(scene: VideoScene) {
    // Unlike cosmic, the multiplier applies at once with no easing, so entering FLIGHT jumps time
    // to ten times its rate.
    var time by remember { mutableFloatStateOf(0f) }
    val speedMult by rememberUpdatedState(if (scene == VideoScene.FLIGHT) 10f else 1f)
    
    // Keyed on Unit, the loop is launched once; it reads speedMult through rememberUpdatedState,
    // so a new scene changes the speed.
    LaunchedEffect(Unit) {
        var last = withFrameNanos { it }
        while (true) {
            // Each frame adds elapsed seconds times the latest multiplier, then moves the baseline
            // forward for the next frame.
            withFrameNanos { now ->
                time += ((now - last) / 1_000_000_000f) * speedMult
                last = now
            }
        }
    }

    // The positional arguments are x, y, radius 2–6, speedX 0.01–0.06 (always rightward), speedY 0
    // and alpha 0.2–0.7.
    val particles = remember { List(50) { LightParticle(
        Random.nextFloat(), Random.nextFloat(),
        Random.nextFloat() * 4 + 2, (Random.nextFloat() + 0.2f) * 0.05f, 0f, Random.nextFloat() * 0.5f + 0.2f
    ) } }

    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        drawRect(Brush.verticalGradient(listOf(Color(0xFFDE9E6C), Color(0xFFEDC5A1))))
        
        particles.forEach { p ->
            val x = (p.initialX * w + p.speedX * w * time) % w
            val actualX = if (x < 0) x + w else x
            // y stays at its start row, so sand only streams sideways, wrapping at the right edge.
            drawCircle(Color(0xFFFFF0E0).copy(alpha = p.alphaBase), p.size, Offset(actualX, p.initialY * h))
        }
        // Darkened top edge
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(Color.Black.copy(alpha = 0.45f), Color.Transparent),
                startY = 0f,
                endY = h * 0.18f
            )
        )
    }
}

@Composable
private fun SnowBackground(scene: VideoScene) {
    var time by remember { mutableFloatStateOf(0f) }
    val speedMult by rememberUpdatedState(if (scene == VideoScene.FLIGHT) 10f else 1f)
    
    // Same frame-time accumulator as sand: no easing, and ten times faster in FLIGHT.
    LaunchedEffect(Unit) {
        var last = withFrameNanos { it }
        while (true) {
            withFrameNanos { now ->
                time += ((now - last) / 1_000_000_000f) * speedMult
                last = now
            }
        }
    }

    // 100 flakes with radius 1–4, sideways drift ±0.015, fall 0.05–0.1 canvas per time unit and
    // alpha 0.4–1.0.
    val flakes = remember { List(100) { LightParticle(
        Random.nextFloat(), Random.nextFloat(),
        Random.nextFloat() * 3 + 1, (Random.nextFloat() - 0.5f) * 0.03f, Random.nextFloat() * 0.05f + 0.05f, Random.nextFloat() * 0.6f + 0.4f
    ) } }

    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        drawRect(Brush.verticalGradient(listOf(Color(0xFF90B9D4), Color(0xFFD6E4F0))))
        
        flakes.forEach { f ->
            val x = (f.initialX * w + f.speedX * w * time) % w
            val actualX = if (x < 0) x + w else x
            // speedY is added, so flakes fall and wrap from the bottom back to the top.
            val y = (f.initialY * h + f.speedY * h * time) % h
            val actualY = if (y < 0) y + h else y
            drawCircle(Color.White.copy(alpha = f.alphaBase), f.size, Offset(actualX, actualY))
        }
        // Darkened top edge
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(Color.Black.copy(alpha = 0.45f), Color.Transparent),
                startY = 0f,
                endY = h * 0.18f
            )
        )
    }
}

@Composable
private fun ClassicBackground(scene: VideoScene) {
    val transition = rememberInfiniteTransition(label = "classic")
    // The positional arguments are initialValue, targetValue, animationSpec and label, with a 20 s
    // linear loop.
    val r by transition.animateFloat(0f, 2f * PI.toFloat(), infiniteRepeatable(tween(20000, easing = LinearEasing)), "r")
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        drawRect(Brush.verticalGradient(listOf(Color(0xFF3B82F6), Color(0xFF1976D2))))

        val o1 = Offset(w/2 + sin(r) * w * 0.4f, h/2 + cos(r) * h * 0.3f)
        val o2 = Offset(w/2 + sin(-r) * w * 0.3f, h/2 + cos(-r) * h * 0.4f)
        
        // In this positional drawCircle the radius comes before the centre; it must match the
        // brush radius so the fade ends at the rim.
        drawCircle(Brush.radialGradient(listOf(Color(0xFF9C27B0).copy(alpha = 0.4f), Color.Transparent), center = o1, radius = w * 0.8f), w * 0.8f, o1)
        drawCircle(Brush.radialGradient(listOf(Color(0xFF03A9F4).copy(alpha = 0.3f), Color.Transparent), center = o2, radius = w * 0.9f), w * 0.9f, o2)
        
        // The top shade is drawn last so it darkens blobs as well; it reaches 35% black at the top
        // and fades out by 18% of the height.
        drawRect(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.35f), Color.Transparent), 0f, h * 0.18f))
    }
}

@Composable
private fun MidnightBackground(scene: VideoScene) {
    val transition = rememberInfiniteTransition(label = "midnight")
    val r by transition.animateFloat(0f, 2f * PI.toFloat(), infiniteRepeatable(tween(30000, easing = LinearEasing)), "r")
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // Near-black fill with two opaque-start gradients and no top shade; r and -r move the
        // blobs in opposite directions.
        drawRect(Color(0xFF050505))
        
        val o1 = Offset(w/2 + sin(r) * w * 0.3f, h/2 + cos(r) * h * 0.2f)
        drawCircle(Brush.radialGradient(listOf(Color(0xFF1A1A24), Color.Transparent), center = o1, radius = w * 0.7f), w * 0.7f, o1)
        
        val o2 = Offset(w/2 + sin(-r) * w * 0.2f, h/2 + cos(-r) * h * 0.3f)
        drawCircle(Brush.radialGradient(listOf(Color(0xFF0C1618), Color.Transparent), center = o2, radius = w * 0.6f), w * 0.6f, o2)
    }
}

@Composable
private fun OceanBackground(scene: VideoScene) {
    val transition = rememberInfiniteTransition(label = "ocean")
    // A 25 s loop; blob o1 orbits clockwise and o2 counter-clockwise on ellipses of differing
    // shape.
    val r by transition.animateFloat(0f, 2f * PI.toFloat(), infiniteRepeatable(tween(25000, easing = LinearEasing)), "r")
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        drawRect(Brush.verticalGradient(listOf(Color(0xFF0A192F), Color(0xFF0B2136))))
        
        val o1 = Offset(w * 0.5f + sin(r) * w * 0.4f, h * 0.5f + cos(r) * h * 0.3f)
        drawCircle(Brush.radialGradient(listOf(Color(0xFF176B87).copy(alpha = 0.4f), Color.Transparent), center = o1, radius = w), w, o1)
        
        val o2 = Offset(w * 0.5f + sin(-r) * w * 0.2f, h * 0.5f + cos(-r) * h * 0.4f)
        drawCircle(Brush.radialGradient(listOf(Color(0xFF05384D).copy(alpha = 0.5f), Color.Transparent), center = o2, radius = w * 0.8f), w * 0.8f, o2)
        
        // A lighter 20% top shade than the other shaded styles.
        drawRect(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.2f), Color.Transparent), 0f, h * 0.18f))
    }
}

@Composable
private fun EmeraldBackground(scene: VideoScene) {
    val transition = rememberInfiniteTransition(label = "emerald")
    // A 28 s loop with the same opposite-orbit pair of blobs as ocean, in greens.
    val r by transition.animateFloat(0f, 2f * PI.toFloat(), infiniteRepeatable(tween(28000, easing = LinearEasing)), "r")
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        drawRect(Color(0xFF031510)) // Core dark green
        
        val o1 = Offset(w * 0.5f + sin(r) * w * 0.3f, h * 0.5f + cos(r) * h * 0.2f)
        drawCircle(Brush.radialGradient(listOf(Color(0xFF0A4D3A).copy(alpha = 0.4f), Color.Transparent), center = o1, radius = w * 0.8f), w * 0.8f, o1)
        
        val o2 = Offset(w * 0.5f + sin(-r) * w * 0.4f, h * 0.5f + cos(-r) * h * 0.3f)
        drawCircle(Brush.radialGradient(listOf(Color(0xFF063B2A).copy(alpha = 0.5f), Color.Transparent), center = o2, radius = w * 0.9f), w * 0.9f, o2)
        
        drawRect(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.2f), Color.Transparent), 0f, h * 0.18f))
    }
}

/**
 * Positions are 0–1 canvas fractions, speeds are canvas fractions per unit of accumulated time,
 * phase is in radians and twinkleSpeed is radians per time unit.
 */
private data class CosmicParticle(
    val initialX: Float,
    val initialY: Float,
    val size: Float,
    val speedX: Float,
    val speedY: Float,
    val alphaBase: Float,
    val phase: Float,
    val twinkleSpeed: Float
)

/**
 * The shape of CosmicParticle without twinkle; sand sets speedY to 0 and does not read it.
 */
private data class LightParticle(
    val initialX: Float,
    val initialY: Float,
    val size: Float,
    val speedX: Float,
    val speedY: Float,
    val alphaBase: Float
)

/*
 * Supplies the Mod Menu settings screen, which edits a copy of the client cloud config and
 * publishes it only on save. Each widget writes straight into the draft and rebuilds its label
 * from the draft, so text always shows the value that would be saved. The tint text field is the
 * source of truth for tint: its responder enables Save and refreshes the preset label. Saving
 * uppercases the tint, persists the draft and installs it as CloudscapeClient.CONFIG. Defaults
 * reopens the screen on a fresh default draft, while Cancel and closing return to the parent and
 * drop the draft.
 */
package dev.cloudscape.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.cloudscape.CloudscapeClient;

import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CloudscapeModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor reference fits the factory's one-argument shape and receives the parent
        // screen.
        return CloudscapeConfigScreen::new;
    }

    private static final class CloudscapeConfigScreen extends Screen {
        /**
         * Parallel to TINT_VALUES: index i names the colour at index i, so both arrays must keep
         * the same length and order.
         */
        private static final String[] TINT_NAMES = {"White", "Sky", "Sunset", "Mint", "Rose", "Lavender"};
        private static final String[] TINT_VALUES = {"#FFFFFF", "#DDEEFF", "#FFD6A5", "#C8FFE0", "#FFD6E7", "#E3D5FF"};
        /**
         * Used with matches(), so the whole string must be a hash plus exactly six hex digits:
         * "#ddeeff" passes, while "#DDEEF" and "DDEEFF" fail.
         */
        private static final Pattern RGB_COLOR = Pattern.compile("#[0-9a-fA-F]{6}");

        private final Screen parent;
        /**
         * Working copy that the widgets mutate; it becomes the live config only when Save is
         * pressed.
         */
        private final CloudConfig draft;
        private EditBox tintField;
        private Button tintPresetButton;
        private Button transparencyButton;
        private AbstractSliderButton opacitySlider;
        private Button saveButton;

        private CloudscapeConfigScreen(Screen parent) {
            // Copying the live config means Cancel or close leaves it untouched.
            this(parent, CloudscapeClient.CONFIG.copy());
        }

        private CloudscapeConfigScreen(Screen parent, CloudConfig draft) {
            super(Component.translatable("screen.cloudscape.title"));
            this.parent = parent;
            this.draft = draft;
        }

        @Override
        protected void init() {
            // The left column starts 214 px left of centre and the right column 220 px after it,
            // so width 854 gives left 213 and right 433. Top is clamped to at least 64 so the
            // headers drawn at top - 17 stay on screen.
            int left = this.width / 2 - 214;
            int right = left + 220;
            int top = Math.max(64, this.height / 2 - 112);
            int columnWidth = 208;

            this.addRenderableWidget(Button.builder(this.enabledLabel(), button -> {
                this.draft.enabled = !this.draft.enabled;
                button.setMessage(this.enabledLabel());
            }).bounds(left, top, columnWidth, 20).build());

            this.tintPresetButton = Button.builder(this.tintPresetLabel(), button -> {
                // Cycles from the text currently in the field, not from draft.tint, so a typed
                // preset value continues to the next preset and any custom value restarts at
                // White.
                this.draft.tint = nextTint(this.tintField.getValue());
                this.tintField.setValue(this.draft.tint);
                button.setMessage(this.tintPresetLabel());
            }).bounds(left, top + 28, columnWidth, 20).build();
            this.addRenderableWidget(this.tintPresetButton);

            this.tintField = new EditBox(this.font, left + 26, top + 53, columnWidth - 26, 20, Component.translatable("screen.cloudscape.custom_tint"));
            // Seven characters is exactly a hash plus six hex digits.
            this.tintField.setMaxLength(7);
            this.tintField.setValue(this.draft.tint);
            this.addRenderableWidget(this.tintField);
            this.addRenderableWidget(this.heightSlider(left, top + 82, columnWidth));
            this.addRenderableWidget(this.cloudRenderDistanceSlider(right, top + 82, columnWidth));
            this.opacitySlider = this.opacitySlider(right, top + 110, columnWidth);
            // Opacity is only adjustable while transparency is on; the transparency toggle below
            // keeps this flag in step.
            this.opacitySlider.active = this.draft.transparent;
            this.addRenderableWidget(this.opacitySlider);

            this.transparencyButton = Button.builder(this.transparencyLabel(), button -> {
                this.draft.transparent = !this.draft.transparent;
                button.setMessage(this.transparencyLabel());
                this.opacitySlider.active = this.draft.transparent;
            }).bounds(right, top + 138, columnWidth, 20).build();
            this.addRenderableWidget(this.transparencyButton);

            this.addRenderableWidget(this.layerSpacingSlider(right, top, columnWidth));

            this.addRenderableWidget(Button.builder(this.shapePresetLabel(), button -> {
                // Wraps back to preset 0 after the last of CloudLayers.SHAPE_PRESET_COUNT presets.
                this.draft.shapePreset = (this.draft.shapePreset + 1) % CloudLayers.SHAPE_PRESET_COUNT;
                button.setMessage(this.shapePresetLabel());
            }).bounds(right, top + 28, columnWidth, 20).build());

            int footerY = top + 168;
            int footerWidth = 136;
            // The new screen keeps the same parent but starts from defaults, so the defaults
            // become live only if saved from that screen.
            this.addRenderableWidget(Button.builder(Component.translatable("screen.cloudscape.defaults"), button -> Minecraft.getInstance().setScreenAndShow(new CloudscapeConfigScreen(this.parent, CloudConfig.defaults())))
                    .bounds(left, footerY, footerWidth, 20)
                    .build());
            this.addRenderableWidget(Button.builder(Component.translatable("screen.cloudscape.cancel"), button -> Minecraft.getInstance().setScreenAndShow(this.parent))
                    .bounds(left + footerWidth + 4, footerY, footerWidth, 20)
                    .build());
            this.saveButton = Button.builder(Component.translatable("screen.cloudscape.save"), button -> {
                // Typing never writes draft.tint, so the field is read here. Uppercasing
                // normalises the value, e.g. "#ddeeff" becomes "#DDEEFF"; Save is only clickable
                // while the field matches the pattern.
                this.draft.tint = this.tintField.getValue().toUpperCase(Locale.ROOT);
                this.draft.save();
                CloudscapeClient.CONFIG = this.draft;
                Minecraft.getInstance().setScreenAndShow(this.parent);
            }).bounds(left + (footerWidth + 4) * 2, footerY, footerWidth, 20).build();
            // The field got its value before the responder was attached, so the initial enabled
            // state has to be set by hand.
            this.saveButton.active = isValidTint(this.tintField.getValue());
            this.addRenderableWidget(this.saveButton);

            // Keeps Save and the preset label in step with every later edit, including the preset
            // button's setValue call.
            this.tintField.setResponder(value -> {
                this.saveButton.active = isValidTint(value);
                if (this.tintPresetButton != null) {
                    this.tintPresetButton.setMessage(this.tintPresetLabel());
                }
            });
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            // Recomputes the same left and top as init so the headers and swatch line up with the
            // widgets.
            int left = this.width / 2 - 214;
            int top = Math.max(64, this.height / 2 - 112);
            graphics.text(this.font, Component.translatable("screen.cloudscape.appearance"), left, top - 17, 0xFFD6EAFF);
            graphics.text(this.font, Component.translatable("screen.cloudscape.layers"), left + 220, top - 17, 0xFFD6EAFF);
            graphics.text(this.font, Component.translatable("screen.cloudscape.shape_only"), left + 220, top + 66, 0xFFB9B9B9);

            if (this.tintField != null && isValidTint(this.tintField.getValue())) {
                // Drops the hash, parses the six hex digits and forces full alpha, e.g. "#FFD6A5"
                // gives 0xFFFFD6A5. It is drawn as a 16x16 swatch inside a dark 20x20 frame, in
                // the gap left of the text field.
                int tint = Integer.parseInt(this.tintField.getValue().substring(1), 16) | 0xFF000000;
                graphics.fill(left, top + 53, left + 20, top + 73, 0xFF202020);
                graphics.fill(left + 2, top + 55, left + 18, top + 71, tint);
            }
        }

        @Override
        public void onClose() {
            // Closing behaves like Cancel: the draft is discarded.
            Minecraft.getInstance().setScreenAndShow(this.parent);
        }

        private AbstractSliderButton opacitySlider(int x, int y, int width) {
            return new AbstractSliderButton(x, y, width, 20, this.opacityLabel(), this.draft.opacity) {
                @Override
                protected void updateMessage() {
                    this.setMessage(CloudscapeConfigScreen.this.opacityLabel());
                }

                @Override
                protected void applyValue() {
                    // Rounds to two decimals, e.g. slider 0.456 stores 0.46, which the label shows
                    // as 46.
                    CloudscapeConfigScreen.this.draft.opacity = Math.round(this.value * 100.0) / 100.0;
                }
            };
        }

        private AbstractSliderButton cloudRenderDistanceSlider(int x, int y, int width) {
            // Logarithmic scale: slider 0..1 maps to 2..2 * maxRatio
            double maxRatio = 64.0;
            // Inverse of applyValue: log(distance / 2) / log(64). Distance 16 gives log 8 / log 64
            // = 1/3.
            double sliderValue = Math.log(this.draft.cloudRenderDistance / 2.0) / Math.log(maxRatio);
            return new AbstractSliderButton(x, y, width, 20, this.cloudRenderDistanceLabel(), sliderValue) {
                @Override
                protected void updateMessage() {
                    this.setMessage(CloudscapeConfigScreen.this.cloudRenderDistanceLabel());
                }

                @Override
                protected void applyValue() {
                    // 2 * 64^value spans 2 to 128, e.g. value 0.5 gives 2 * 8 = 16.
                    CloudscapeConfigScreen.this.draft.cloudRenderDistance = (int) Math.round(2.0 * Math.pow(maxRatio, this.value));
                }
            };
        }

        private AbstractSliderButton heightSlider(int x, int y, int width) {
            // Maps the offset range -64..256 onto 0..1, so offset 0 starts the slider at 0.2.
            return new AbstractSliderButton(x, y, width, 20, this.heightLabel(), (this.draft.heightOffset + 64.0) / 320.0) {
                @Override
                protected void updateMessage() {
                    this.setMessage(CloudscapeConfigScreen.this.heightLabel());
                }

                @Override
                protected void applyValue() {
                    // Inverse mapping: value 0.5 gives 0.5 * 320 - 64 = 96.
                    CloudscapeConfigScreen.this.draft.heightOffset = Math.round(this.value * 320.0 - 64.0);
                }
            };
        }

        private AbstractSliderButton layerSpacingSlider(int x, int y, int width) {
            // Spacing spans 16..128, so spacing 72 starts the slider at 0.5.
            return new AbstractSliderButton(x, y, width, 20, this.layerSpacingLabel(), (this.draft.layerSpacing - 16.0) / 112.0) {
                @Override
                protected void updateMessage() {
                    this.setMessage(CloudscapeConfigScreen.this.layerSpacingLabel());
                }

                @Override
                protected void applyValue() {
                    // Value 0.25 gives 0.25 * 112 + 16 = 44.
                    CloudscapeConfigScreen.this.draft.layerSpacing = Math.round(this.value * 112.0 + 16.0);
                }
            };
        }

        private static boolean isValidTint(String value) {
            return RGB_COLOR.matcher(value).matches();
        }

        private static String nextTint(String currentTint) {
            for (int i = 0; i < TINT_VALUES.length; i++) {
                if (TINT_VALUES[i].equalsIgnoreCase(currentTint)) {
                    // The modulo wraps the last preset back to the first.
                    return TINT_VALUES[(i + 1) % TINT_VALUES.length];
                }
            }
            // A custom or invalid value restarts the cycle at the first preset.
            return TINT_VALUES[0];
        }

        private Component enabledLabel() {
            return Component.translatable("screen.cloudscape.enabled", Component.translatable(this.draft.enabled ? "screen.cloudscape.on" : "screen.cloudscape.off"));
        }

        private Component tintPresetLabel() {
            // In init the preset button and its label are built before the text field, so the
            // label falls back to draft.tint while tintField is still null.
            return Component.translatable("screen.cloudscape.tint_preset", tintName(this.tintField == null ? this.draft.tint : this.tintField.getValue()));
        }

        private static String tintName(String tint) {
            for (int i = 0; i < TINT_VALUES.length; i++) {
                if (TINT_VALUES[i].equalsIgnoreCase(tint)) {
                    return TINT_NAMES[i];
                }
            }
            // Any value not in the preset table, including partly typed text, is labelled Custom.
            return "Custom";
        }

        private Component opacityLabel() {
            // Shown as a whole percentage, e.g. 0.46 shows as 46.
            return Component.translatable("screen.cloudscape.opacity", Math.round(this.draft.opacity * 100.0));
        }

        private Component cloudRenderDistanceLabel() {
            return Component.translatable("screen.cloudscape.cloud_render_distance", this.draft.cloudRenderDistance);
        }

        private Component transparencyLabel() {
            return Component.translatable("screen.cloudscape.transparency", Component.translatable(this.draft.transparent ? "screen.cloudscape.on" : "screen.cloudscape.off"));
        }

        private Component heightLabel() {
            return Component.translatable("screen.cloudscape.height", Math.round(this.draft.heightOffset));
        }

        private Component layerSpacingLabel() {
            return Component.translatable("screen.cloudscape.layer_spacing", Math.round(this.draft.layerSpacing));
        }

        private Component shapePresetLabel() {
            return Component.translatable("screen.cloudscape.shape", Component.translatable(CloudLayers.shapePresetTranslationKey(this.draft.shapePreset)));
        }
    }
}

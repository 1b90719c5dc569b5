local chrometabs = require "plugin.chrometabs"

local function listener(event)
    for key, value in pairs(event) do
        print("event." .. key .. " = " .. tostring(value))
    end

    if event.phase == "init" and not event.isError then
        print("warmup: " .. tostring(chrometabs.warmup()))
        chrometabs.newSession()
        chrometabs.mayLaunchUrl("https://example.com", {"https://example.com/a", "https://example.com/b"})
        chrometabs.show{
            url = "https://example.com",
            toolbarColor = {1, 0.5, 0},
            secondaryToolbarColor = {0, 0, 1},
            startAnimation = "slide_left",
            exitAnimation = "fade",
            shareMenu = true,
            showTitle = true
        }
    end
end

chrometabs.init{listener = listener}

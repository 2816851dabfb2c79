// The app's device script, served in place of the game's Original_My_Town/town-device.js: it hands
// the page's device calls to the AndroidTown bridge that TownActivity adds.
window.townDevice = {
  haptic: (amount) => AndroidTown.haptic(String(amount)),
  exitGame: () => AndroidTown.exitGame(),
  exportSave: (name, json) => AndroidTown.exportSave(String(name), String(json)),
};
